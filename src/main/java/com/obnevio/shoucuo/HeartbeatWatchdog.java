package com.obnevio.shoucuo;

import java.util.concurrent.atomic.AtomicBoolean;

final class HeartbeatWatchdog {
    interface Clock {
        long now();
    }

    interface TimeoutAction {
        void onTimeout();
    }

    private final long timeoutMs;
    private final Clock clock;
    private final TimeoutAction timeoutAction;
    private volatile long lastHeartbeatAt;
    private final AtomicBoolean fired = new AtomicBoolean();

    HeartbeatWatchdog(long timeoutMs, Clock clock, TimeoutAction timeoutAction) {
        this.timeoutMs = Math.max(1, timeoutMs);
        this.clock = clock;
        this.timeoutAction = timeoutAction;
        lastHeartbeatAt = clock.now();
    }

    void heartbeat() {
        lastHeartbeatAt = clock.now();
    }

    boolean checkTimeout() {
        long elapsed = clock.now() - lastHeartbeatAt;
        if (elapsed > timeoutMs && fired.compareAndSet(false, true)) {
            timeoutAction.onTimeout();
            return true;
        }
        return false;
    }
}
