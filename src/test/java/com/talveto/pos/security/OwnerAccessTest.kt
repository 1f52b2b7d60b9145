/*
 * Tests OwnerAccess from the test graph. It covers setting a PIN, which turns protection on and
 * approves the session, then locking and unlocking. It also covers the PIN rules: length and
 * digits-only checks, refusal of wrong PINs, a lockout after five wrong tries that lifts after 31
 * simulated seconds, and a session that expires after five minutes. ShadowSystemClock moves time
 * forward, so the lockout and expiry are checked without waiting.
 */
package com.talveto.pos.security

import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.TestGraph
import com.talveto.pos.core.AppResult
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class OwnerAccessTest {
    private val g = TestGraph()
    private val access = g.access

    /**
     * Runs the suspend block and returns the message of the IllegalArgumentException it must
     * throw.
     */
    private fun refused(block: suspend () -> Unit): String =
        assertThrows(IllegalArgumentException::class.java) { runBlocking { block() } }.message!!

    @Test
    fun `a PIN turns protection on, locks owner actions, and unlocks them again`() = runBlocking<Unit> {
        // Owner actions pass before any PIN is set.
        access.requireOwner()
        access.setPin("123456")
        assertEquals(OwnerState(configured = true, approved = true), access.state.value)
        access.lock()
        assertFalse(access.state.value.approved)
        assertThrows(IllegalStateException::class.java) { access.requireOwner() }
        // The cash drawer in the same graph refuses to open while the owner is locked out.
        assertTrue(g.cash.open("s1", com.talveto.pos.domain.model.Money(0), "Ann") is AppResult.Failure)
        access.unlock("123456")
        access.requireOwner()
        // A new OwnerAccess built from the application context also sees the PIN, so the setting
        // is persisted.
        assertTrue(OwnerAccess(ApplicationProvider.getApplicationContext()).state.value.configured)
    }

    @Test
    fun `PIN rules - 6 to 12 digits, a wrong PIN refused, five wrong PINs block tries, a session ends after five minutes`() = runBlocking<Unit> {
        assertEquals("The owner PIN must be 6 to 12 digits.", refused { access.setPin("12345") })
        refused { access.setPin("1234567890123") }
        refused { access.setPin("12a456") }
        access.setPin("246810")
        access.lock()
        // A locked owner cannot change the PIN.
        assertThrows(IllegalStateException::class.java) { runBlocking { access.setPin("135790") } }
        repeat(4) { assertEquals("Wrong PIN.", refused { access.unlock("000000") }) }
        // The fifth wrong PIN is refused, and after it even the right PIN is blocked.
        refused { access.unlock("000000") }
        assertTrue(refused { access.unlock("246810") }.startsWith("Too many wrong PINs"))
        // 31 seconds later the right PIN unlocks again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        access.unlock("246810")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // After five more minutes, refresh ends the approved session.
        access.refresh()
        assertFalse(access.state.value.approved)
    }
}
