package maps.internal;

import dynamic.LifecycleDelegate;

public interface MapExtension extends LifecycleDelegate {}
