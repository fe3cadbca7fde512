/*
 * Supplies one shared set of default image-request options, built once when the class loads, and
 * decides from a request's precision whether a loaded image may be a different size than the one
 * requested.
 */
package coil.util;

import coil.network.HttpException;
import coil.request.CachePolicy;
import coil.request.DefaultRequestOptions;
import coil.request.ImageRequest;
import coil.size.DisplaySizeResolver;
import coil.size.Precision;
import coil.transition.NoneTransition$Factory;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.android.HandlerContext;
import kotlinx.coroutines.internal.MainDispatcherLoader;
import kotlinx.coroutines.scheduling.DefaultIoScheduler;
import kotlinx.coroutines.scheduling.DefaultScheduler;

public abstract class _Requests {

    public static final DefaultRequestOptions DEFAULT_REQUEST_OPTIONS;

    static {
        DefaultScheduler defaultScheduler = Dispatchers.Default;
        HandlerContext mainDispatcher = MainDispatcherLoader.dispatcher.immediate;
        DefaultIoScheduler ioDispatcher = DefaultIoScheduler.INSTANCE;
        // The immediate main dispatcher fills the first dispatcher slot and the IO scheduler the
        // next three; among the remaining arguments are no transition, automatic precision and all
        // three cache policies enabled.
        DEFAULT_REQUEST_OPTIONS = new DefaultRequestOptions(mainDispatcher, ioDispatcher, ioDispatcher, ioDispatcher, NoneTransition$Factory.NONE, Precision.AUTOMATIC, _Utils.DEFAULT_BITMAP_CONFIG, true, false, null, null, null, CachePolicy.ENABLED, CachePolicy.ENABLED, CachePolicy.ENABLED);
    }

    public static final boolean getAllowInexactSize(ImageRequest request) {
        // Branches on the precision constant's position: the first forbids inexact sizes and the
        // second allows them.
        int i = request.precision.ordinal();
        if (i == 0) {
            return false;
        }
        if (i == 1) {
            return true;
        }
        if (i == 2) {
            // Automatic precision is inexact only for an implicit display-size resolver
            if (request.defined.sizeResolver != null || !(request.sizeResolver instanceof DisplaySizeResolver)) {
                return false;
            }
            return true;
        }
        throw new HttpException();
    }
}
