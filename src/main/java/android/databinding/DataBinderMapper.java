/*
 * A constant-only holder with package access, so only classes in android.databinding can read
 * TARGET_MIN_SDK.
 */
package android.databinding;

/**
 * The mapper that the data binding compiler generates for each app; here it is written out with
 * what the library reads from it: the app's minimum SDK (the manifest's minSdkVersion), which
 * ViewDataBinding reads to decide how a binding is tagged on its root view.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
