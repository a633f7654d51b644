/*
 * Map lifecycle contract: LifecycleDelegate under another name, adding no methods.
 */
package maps.internal;

import com.google.android.gms.dynamic.LifecycleDelegate;

public interface MapExtension extends LifecycleDelegate {}
