/*
 * Lets an input method host a Compose input view by having the service act as the lifecycle,
 * view-model store and saved-state owner of its own window. onCreate restores saved state and then
 * moves the lifecycle to CREATED. onCreateInputView registers the service on the window's decor
 * view before a subclass builds the Compose view. Showing and hiding the input view then move the
 * lifecycle between RESUMED and STARTED, and onDestroy ends the lifecycle and clears the view
 * models.
 */
package com.renlelia.love.app

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.AbstractComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * An input method whose input view is a Compose view. A Compose view finds its lifecycle,
 * view-model store and saved state through the window it is attached to, so the service owns them
 * and sets them on the input method window.
 */
abstract class ComposedInputMethodService : InputMethodService(), LifecycleOwner,
    ViewModelStoreOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * The controller can only restore while the lifecycle is still INITIALIZED, which is why
     * onCreate calls performRestore ahead of ON_CREATE.
     */
    private val savedStateRegistryController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore = ViewModelStore()
    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    abstract fun onCreateInputComposeView(): AbstractComposeView

    override fun onCreate() {
        super.onCreate()
        // Null because there is no saved Bundle for the service to restore from; moving this call
        // after the ON_CREATE event would make the controller throw.
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onCreateInputView(): View {
        // The owners are set on the decor view because the Compose view looks for them up the view
        // tree when it is attached; if the dialog has no window, none are set.
        window.window?.decorView?.let { decorView ->
            decorView.setViewTreeLifecycleOwner(this)
            decorView.setViewTreeViewModelStoreOwner(this)
            decorView.setViewTreeSavedStateRegistryOwner(this)
        }
        return onCreateInputComposeView()
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Every time the input view is shown the lifecycle goes to RESUMED, so lifecycle-aware
        // work in the composed content runs only while the keyboard is visible.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // ON_PAUSE only drops the lifecycle back to STARTED, not STOPPED, so the composition keeps
        // running between shows.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // Clearing the store calls onCleared on each stored view model, and this class has no
        // other place that releases them.
        viewModelStore.clear()
    }
}
