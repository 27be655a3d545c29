/*
 * Checks small helpers directly with JUnit assertions: string prefixes, a channel value wrapper,
 * function objects, iterables, state holders, coroutine scopes and a flow over a MutableStateFlow.
 * The coroutine tests run inside runBlocking. The private scoped helper bridges runScoped, which
 * takes an explicit continuation, into an ordinary suspend call.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class HelpersTest {

    @Test
    fun takeCharsGivesAPrefixClampedToTheTextAndRefusesANegativeCount() {
        assertEquals("ab", StringPrefixes.takeChars(2, "abc"))
        // A count beyond the text length is clamped: 10 on "abc" gives the whole "abc".
        assertEquals("abc", StringPrefixes.takeChars(10, "abc"))
        val e = assertThrows(IllegalArgumentException::class.java) { StringPrefixes.takeChars(-1, "abc") }
        assertEquals("Requested character count -1 is less than zero.", e.message)
    }

    @Test
    fun channelValuesCompareAndPrintByWhatTheyWrap() {
        assertEquals(ChannelValue<Any>("x"), ChannelValue<Any>("x"))
        assertEquals("x".hashCode(), ChannelValue<Any>("x").hashCode())
        // A null wrapped value hashes to 0, while any other value hashes as the value itself does.
        assertEquals(0, ChannelValue<Any>(null).hashCode())
        assertEquals("Value(x)", ChannelValue<Any>("x").toString())
        val cause = IllegalStateException("gone")
        val closed = ChannelValue<Any>(ChannelValue.ClosedValue(cause))
        assertEquals(ChannelValue<Any>(ChannelValue.ClosedValue(cause)), closed)
        // Closed values compare by their cause, so one with a null cause differs from one holding
        // the exception.
        assertNotEquals(ChannelValue<Any>(ChannelValue.ClosedValue(null)), closed)
        assertEquals("Closed($cause)", closed.toString())
        // FAILED prints as an ordinary value, not as Closed.
        assertEquals("Value(Failed)", ChannelValue<Any>(ChannelValue.FAILED).toString())
    }

    @Test
    fun functionObjectsComputeAndTellTheirArity() {
        val item = Any()
        assertSame(item, CommonFunctions.IDENTITY.invoke(item))
        assertEquals(1, CommonFunctions.IDENTITY.arity)
        assertEquals(true, CommonFunctions.EQUALS.invoke("a", "a"))
        assertEquals(false, CommonFunctions.EQUALS.invoke("a", null))
        assertEquals(2, CommonFunctions.EQUALS.arity)
        var calls = 0
        // The supplier ignores its argument and runs the block on every invoke, giving 1 and then
        // 2.
        val supplier = ValueSupplierFunction { ++calls }
        assertEquals(1, supplier.invoke("ignored"))
        assertEquals(2, supplier.invoke("ignored"))
    }

    @Test
    fun sequencesPassOnceOrMapLazilyOnEachPass() {
        val once = IteratorIterable(listOf(1, 2).iterator())
        assertEquals(listOf(1, 2), once.toList())
        // The wrapped iterator is spent after the first pass, so a second pass yields nothing.
        assertEquals(emptyList<Any>(), once.toList())

        var mapped = 0
        val mapping = MappingIterable(listOf(1, 2).asSequence()) { n: Int -> mapped++; n * 10 }
        assertEquals(0, mapped)
        assertEquals(listOf(10, 20), mapping.toList())
        assertEquals(listOf(10, 20), mapping.toList())
        // Mapping is lazy, with no calls before iterating, and it reruns on every pass: 2 passes
        // of 2 elements give 4 calls.
        assertEquals(4, mapped)
        // The cast to java.util.Iterator is needed because Kotlin's Iterator type has no remove.
        assertThrows(UnsupportedOperationException::class.java) { (mapping.iterator() as java.util.Iterator<*>).remove() }
    }

    @Test
    fun smallStateHoldersKeepWhatTheyWereGiven() {
        val supplier = ObjectSupplier()
        val first = supplier.create() as List<*>
        assertTrue(first.isEmpty())
        assertNotSame(first, supplier.create())
        assertEquals("Empty{Active}", EmptyState(true).toString())
        assertEquals("Empty{New}", EmptyState(false).toString())
        val other = Thread()
        assertSame(other, ThreadHolder(other).thread)
    }

    @Test
    fun newCoroutineScopeAddsAJobOnlyWhenTheContextHasNone() {
        // An empty context gets a Job added, while a context that already has one keeps the same
        // Job.
        assertNotNull(CoroutineScopes.newCoroutineScope(EmptyCoroutineContext).coroutineContext[Job])
        val job = Job()
        assertSame(job, CoroutineScopes.newCoroutineScope(job).coroutineContext[Job])
    }

    /**
     * suspendCoroutineUninterceptedOrReturn hands the caller's continuation to runScoped; the cast
     * matches the JVM shape of a suspend lambda with receiver. A direct result is returned at
     * once, and a suspended run resumes the caller later.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <R> scoped(block: suspend CoroutineScope.() -> R): R =
        suspendCoroutineUninterceptedOrReturn { caller ->
            CoroutineScopes.runScoped(block as Function2<CoroutineScope, Continuation<R>, Any?>, caller)
        }

    @Test
    fun runScopedGivesTheBlockResultAlsoAfterItSuspends() = runBlocking {
        assertEquals(7, scoped { 7 })
        // delay forces a real suspension, so 42 must arrive through the continuation rather than
        // as a direct return.
        assertEquals(42, scoped { delay(10); 42 })
    }

    @Test
    fun delegatingFlowReadsCollectsAndBuffersItsStateFlow() = runBlocking {
        val source = MutableStateFlow(1)
        val flow = DelegatingFlow(source)
        assertEquals(1, flow.value)
        assertEquals(listOf(1), flow.replayCache)
        val collected = async { flow.take(2).toList() }
        val buffered = async { flow.buffer(EmptyCoroutineContext, 4, BufferOverflow.SUSPEND).take(2).toList() }
        // runBlocking is single-threaded, so this delay lets both async collectors start and
        // receive 1 before the value changes to 2; take(2) then ends each collector.
        delay(50)
        source.value = 2
        assertEquals(listOf(1, 2), collected.await())
        assertEquals(listOf(1, 2), buffered.await())
        // The state flow keeps only its latest value, so first() returns 2.
        assertEquals(2, flow.first())
    }
}
