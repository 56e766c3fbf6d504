package cn.norlator.student;

/** Installs earliest local diagnostic capture and delegates startup to StudentApplication. */
public final class StudentLauncher {
    private StudentLauncher() {}

    /**
     * Diagnostics are installed before anything else runs so even early startup failures are
     * recorded.
     */
    public static void main(String[] args) throws Exception {
        StartupDiagnostics.install();
        try {
            StudentApplication.main(args);
        } catch (Exception | Error failure) {
            StartupDiagnostics.record(failure);
            // Rethrown after recording so the launch still fails as before.
            throw failure;
        }
    }
}
