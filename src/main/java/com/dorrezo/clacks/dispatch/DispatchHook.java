package com.dorrezo.clacks.dispatch;

/**
 * Functional interface for listeners which get notified of various actions of the gate
 *
 * @param <S> type of parameter specific to the called context
 */
public interface DispatchHook<S> {
    public void hookOn(S context);

    /**
     * Shared no-op hook. Because it ignores its argument, it is cast to whatever DispatchHook type
     * a caller needs.
     */
    public static DispatchHook<?> dummyHook = new DispatchHook<Object>() {
        @Override
        public void hookOn(Object context) {
            /*
             * NOOP
             */
        }
    };
}
