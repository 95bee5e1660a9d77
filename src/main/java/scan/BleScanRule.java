package scan;

/**
 * How a scan runs: it stops by itself after the scan timeout.
 */
public class BleScanRule {

    private final long scanTimeOut;

    private BleScanRule(long scanTimeOut) {
        this.scanTimeOut = scanTimeOut;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class BleScanRuleBuilder {

        private long scanTimeOut = 10000;

        public BleScanRuleBuilder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRule build() {
            return new BleScanRule(scanTimeOut);
        }
    }
}
