package com.belvitra.shashatna.player.api

import java.io.IOException

/** A non-2xx result that carried a server-side [errorCode] (may be null). */
class ApiException(
    val httpCode: Int,
    val errorCode: String?,
    message: String,
) : IOException(message)
