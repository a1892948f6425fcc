/*
 * Reports which package installed the app, read through a ValueCache, with an empty answer mapped
 * to null.
 */
package unnamed;

import android.content.Context;

public final class InstallerResolver {
    private final ContextValueLoader<String> installerQuery = new ContextValueLoader() {
        @Override
        public final Object load(Context context) {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer is stored as an empty string, which getInstallerPackage turns back
            // into null.
            if (installer == null) {
                return "";
            }
            return installer;
        }
    };
    private final ValueCache<String> cache = new ValueCache<>();

    public final String getInstallerPackage(Context context) {
        String str = null;
        try {
            String stored = this.cache.get(context, this.installerQuery);
            boolean notEmpty = true ^ "".equals(stored);
            if (notEmpty) {
                str = stored;
            }
            return str;
        } catch (Exception exc) {
            ErrorReporter.report();
            return null;
        }
    }
}
