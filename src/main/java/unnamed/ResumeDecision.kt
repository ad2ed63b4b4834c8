/*
 * Resumes a continuation through an atomic decision flag. A resume that wins the flag in tryResume
 * returns at once; otherwise the wrapped result is dispatched to the intercepted continuation.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

import kotlin.coroutines.intrinsics.intercepted

class ResumeDecision<T> protected constructor(): AbstractResumable<T>(null, null) {
    @Volatile
    private var _decision = 0

    companion object {
        @JvmField
        val DECISION_UPDATER = AtomicIntegerFieldUpdater.newUpdater(ResumeDecision::class.java, "_decision")
    }

    override fun onResume(data: Any?) = resumeWith(data)

    override fun resumeWith(data: Any?) {
        if (tryResume()) return
        CoroutineDispatch.dispatchResume(continuation.intercepted(), ResultWrapper.wrap(data, continuation))
    }

    /**
     * Moves _decision from 0 to 2 and returns true; state 1 gives false, and any other state,
     * including 2 from an earlier call, throws.
     */
    fun tryResume(): Boolean {
        do {
            when (_decision) {
                0 -> if (DECISION_UPDATER.compareAndSet(this, 0, 2)) return true
                1 -> return false
                else -> error("Already resumed")
            }
        } while (true)
    }
}
