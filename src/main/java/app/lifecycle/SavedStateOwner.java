/*
 * A lifecycle owner that also exposes a SavedStateRegistry for saving state.
 */
package app.lifecycle;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

public interface SavedStateOwner extends LifecycleOwner {
  SavedStateRegistry getSavedStateRegistry();
}
