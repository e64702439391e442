/*
 * Checks how a context holder notifies its listeners. A listener added before the context is set
 * and one added while it is set each receive that same context. A listener added after clearing
 * receives nothing.
 */
package app.context

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContextHolderTest {

    @Test
    fun listenersReceiveTheContextUntilItIsCleared() {
        val context: Context = RuntimeEnvironment.getApplication()
        val holder = ContextHolder()
        val received = mutableListOf<String>()
        holder.addListener { received += "before:${it === context}" }
        holder.setContext(context)
        holder.addListener { received += "after:${it === context}" }
        holder.clearContext()
        holder.addListener { received += "cleared" }
        assertEquals(listOf("before:true", "after:true"), received)
    }
}
