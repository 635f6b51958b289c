package com.renlelia.love.app

import android.os.Looper
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Wraps a compose rule: runs [before] ahead of it, and drains the main looper after it. A Compose
 * dispatch still queued when Robolectric resets the looper is lost, and Compose then never gets idle
 * in any later test of the JVM.
 */
fun screenRule(compose: TestRule, before: () -> Unit = {}): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            try {
                before()
                base.evaluate()
            } finally {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
        }
    }
}.around(compose)
