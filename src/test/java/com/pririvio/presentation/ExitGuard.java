package com.pririvio.presentation;

import java.security.Permission;

/**
 * Runs code that may end the process and reports the status it exited with (null when it did
 * not), without letting the exit end the test run.
 */
@SuppressWarnings("removal")
public final class ExitGuard {
    private static final class ExitCaught extends SecurityException {
        final int status;

        ExitCaught(int status) {
            this.status = status;
        }
    }

    private ExitGuard() {}

    public static Integer run(Runnable code) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCaught(status);
            }
        });
        try {
            code.run();
            return null;
        } catch (ExitCaught e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
