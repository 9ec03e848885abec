package org.galvivo.foundation;

import com.velratec.base.UnityHostListener;

/**
 * The root activity's lifecycle callbacks, as relayed by UnityHost.
 */
public interface ActivityLifecycleListener extends UnityHostListener {
}
