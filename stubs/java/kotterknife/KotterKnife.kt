/*
 * Stand-in for kotterknife (view binding by property delegates), written for this app: not the
 * real library. Only bindView and bindViews for the receivers the app uses.
 */
package kotterknife

import android.app.Activity
import android.app.Dialog
import android.support.v4.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
        ViewLookup { activity: Activity, name -> find(id, name) { activity.findViewById<View>(it) } }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
        ViewLookup { fragment: Fragment, name -> find(id, name) { fragment.view?.findViewById<View>(it) } }

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
        ViewLookup { view: View, name -> find(id, name) { view.findViewById<View>(it) } }

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Dialog, V> =
        ViewLookup { dialog: Dialog, name -> find(id, name) { dialog.findViewById<View>(it) } }

fun <V : View> Activity.bindViews(vararg ids: Int): ReadOnlyProperty<Activity, List<V>> =
        ViewLookup { activity: Activity, name -> ids.map { find<V>(it, name) { activity.findViewById<View>(it) } } }

fun <V : View> Fragment.bindViews(vararg ids: Int): ReadOnlyProperty<Fragment, List<V>> =
        ViewLookup { fragment: Fragment, name -> ids.map { find<V>(it, name) { fragment.view?.findViewById<View>(it) } } }

fun <V : View> View.bindViews(vararg ids: Int): ReadOnlyProperty<View, List<V>> =
        ViewLookup { view: View, name -> ids.map { find<V>(it, name) { view.findViewById<View>(it) } } }

fun <V : View> Dialog.bindViews(vararg ids: Int): ReadOnlyProperty<Dialog, List<V>> =
        ViewLookup { dialog: Dialog, name -> ids.map { find<V>(it, name) { dialog.findViewById<View>(it) } } }

@Suppress("UNCHECKED_CAST")
private inline fun <V : View> find(id: Int, name: String, lookup: (Int) -> View?): V =
        lookup(id) as V? ?: throw IllegalStateException("View ID 0x${Integer.toHexString(id)} for '$name' not found.")

/**
 * Looks the view(s) up on the first read of the property and keeps them from then on.
 */
private class ViewLookup<T, V>(private val lookup: (T, String) -> V) : ReadOnlyProperty<T, V> {
    // The found flag is never cleared, so each delegate keeps its first lookup for good. Unlike
    // kotterknife, this stub has no KotterKnife.reset, so a Fragment whose view is recreated keeps
    // getting views from its old layout.
    private var found = false
    private var value: V? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (!found) {
            value = lookup(thisRef, property.name)
            found = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
