/*
 * Unit tests for TargetRegistry that need no server. target and definition build API objects whose
 * child lists come from their varargs. The tests check the listing order of definitions when an id
 * repeats, replacement by id, search through nested children, how a returned list of user target
 * ids follows later changes, and how reset, which depends on the enabled flag and keeps user
 * targets, differs from clearAll.
 */
package com.garlevio.android.voicestorm.profile.targets

import com.garlevio.dsapi.v1.type.DsApiTargetDefinitionInfo
import com.garlevio.dsapi.v1.type.DsApiTargetInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class TargetRegistryTest {
    private fun target(id: Long, vararg children: DsApiTargetInfo) = DsApiTargetInfo().apply { this.id = id; childTargets = children.toList() }

    private fun definition(id: Long, vararg children: DsApiTargetInfo) = DsApiTargetDefinitionInfo().apply { this.id = id; childTargets = children.toList() }

    @Test
    fun definitionsAreListedInOrderAndTargetsFoundAtAnyDepth() {
        val registry = TargetRegistry()
        val deep = target(30)
        registry.addTargetDefinition(definition(1, target(10)))
        registry.addTargetDefinition(definition(2, target(20, target(21, deep))))
        val again = definition(1, target(11))
        registry.addTargetDefinition(again)

        // Adding id 1 twice keeps both entries in the order list.
        assertEquals(listOf(1L, 2L, 1L), registry.getTargetDefinitionIdsInOrder())
        // A lookup by id returns the latest definition.
        assertSame(again, registry.getTargetDefinition(1))
        // Target 30 is found two levels below target 20.
        assertSame(deep, registry.findTarget(30))
        // Target 10 belonged to the replaced definition and can no longer be found.
        assertNull(registry.findTarget(10))
        assertNull(registry.findTarget(99))
    }

    @Test
    fun userTargetViewFollowsIdsButNotAReplacedList() {
        val registry = TargetRegistry()
        registry.setUserTargetIds(listOf(4L, 5L))
        val view = registry.getUserTargetIds()
        registry.setUserTargetIds(listOf(6L))
        // The list returned before the second setUserTargetIds shows the new ids [6], not [4, 5].
        assertEquals(listOf(6L), view)

        registry.setUserTargets(listOf(target(7), target(8)))
        // setUserTargets swaps in a new list, so the earlier view keeps [6] while the getter and
        // isUserTarget follow [7, 8].
        assertEquals(listOf(6L), view)
        assertEquals(listOf(7L, 8L), registry.getUserTargetIds())
        assertTrue(registry.isUserTarget(8))
        assertFalse(registry.isUserTarget(6))
    }

    @Test
    fun resetKeepsUserTargetsAndRespectsDisablingWhileClearAllEmptiesAll() {
        val registry = TargetRegistry()
        registry.addTargetDefinition(definition(1, target(10)))
        registry.setUserTargetIds(listOf(3L))

        registry.setEnabled(false)
        registry.reset()
        // A reset while disabled leaves definitions and targets in place.
        assertEquals(listOf(1L), registry.getTargetDefinitionIdsInOrder())
        assertEquals(10L, registry.findTarget(10)?.id)

        registry.setEnabled(true)
        registry.reset()
        assertEquals(emptyList<Long>(), registry.getTargetDefinitionIdsInOrder())
        assertNull(registry.findTarget(10))
        // An enabled reset empties the definitions but keeps user target 3, so hasTargets stays
        // true.
        assertEquals(listOf(3L), registry.getUserTargetIds())
        assertTrue(registry.hasTargets)

        registry.addTargetDefinition(definition(2))
        registry.setEnabled(false)
        registry.clearAll()
        // clearAll empties everything even while disabled.
        assertFalse(registry.hasTargets)
        assertNull(registry.findTarget(2))
    }
}
