/*
 * Keeps a profile's target definitions, keyed by id and also in the order they were added, plus a
 * separate list of ids marked as the user's own targets. addTargetDefinition writes the map and
 * the order list together, and findTarget walks each definition's child tree to find a target by
 * id. reset drops the definitions but keeps the user target ids, while clearAll clears all three
 * holders.
 */
package com.garlevio.android.voicestorm.profile.targets

import com.garlevio.android.voicestorm.messaging.KeyedValueMap
import com.garlevio.android.voicestorm.messaging.ValueHolder
import com.garlevio.dsapi.v1.type.DsApiTargetDefinitionInfo
import com.garlevio.dsapi.v1.type.DsApiTargetInfo

import java.util.Collections

class TargetRegistry {
    private val userTargetIds = ValueHolder<MutableList<Long>>()
    private val targetDefinitionIdsInOrder = ValueHolder<MutableList<Long>>()
    private val targetDefinitionMap = KeyedValueMap<Long, DsApiTargetDefinitionInfo>()

    init {
        userTargetIds.item = ArrayList()
        targetDefinitionIdsInOrder.item = ArrayList()
    }

    private fun addToOrder(id: Long) {
        targetDefinitionIdsInOrder.item.add(id)
    }

    /**
     * Recursively search the heirarchy.
     */
    private fun findChildTarget(list: List<DsApiTargetInfo>?, id: Long): DsApiTargetInfo? {
        if (list == null) {
            return null
        }

        for (dsApiTargetInfo in list) {
            if (dsApiTargetInfo.id == id) {
                return dsApiTargetInfo
            }

            val found = findChildTarget(dsApiTargetInfo.childTargets, id)
            if (found != null) {
                return found
            }
        }

        return null
    }

    fun clearAll() {
        this.userTargetIds.clear()
        this.targetDefinitionIdsInOrder.clear()
        this.targetDefinitionMap.clearAll()
    }

    fun getTargetDefinition(key: Long): DsApiTargetDefinitionInfo {
        return targetDefinitionMap.get(key)
    }

    fun getTargetDefinitionIdsInOrder(): List<Long> {
        return targetDefinitionIdsInOrder.item
    }

    fun findTarget(id: Long): DsApiTargetInfo? {
        // Only the child trees are searched, so a definition's own id is never matched here;
        // definitions are tried in the map's iteration order.
        for (targetDefinitionInfo in targetDefinitionMap.values) {
            val found = findChildTarget(targetDefinitionInfo.childTargets, id)
            if (found != null) {
                return found
            }
        }
        return null
    }

    fun getUserTargetIds(): List<Long> {
        // The wrapper is a read-only live view of the list held at this moment, so later in-place
        // changes to that same list show through it.
        return Collections.unmodifiableList(userTargetIds.item)
    }

    val hasTargets: Boolean
        get() = (targetDefinitionIdsInOrder.hasItem() || targetDefinitionMap.hasEntries())

    fun isUserTarget(id: Long): Boolean {
        return userTargetIds.item.contains(id)
    }

    fun addTargetDefinition(targetDefinitionInfo: DsApiTargetDefinitionInfo) {
        // Both writes happen on every call, so adding the same id twice leaves it twice in the
        // order list.
        targetDefinitionMap.put(targetDefinitionInfo.id, targetDefinitionInfo)
        addToOrder(targetDefinitionInfo.id)
    }

    fun reset() {
        targetDefinitionMap.clearEntries()
        targetDefinitionIdsInOrder.item = ArrayList()
    }

    fun setEnabled(enabled: Boolean) {
        targetDefinitionMap.setEnabled(enabled)
        targetDefinitionIdsInOrder.setEnabled(enabled)
    }

    fun setUserTargetIds(targetIds: List<Long>) {
        // Clears the held list in place and then copies each id in the given order; an empty input
        // leaves the list empty.
        userTargetIds.item.clear()
        val max = targetIds.size - 1
        if (max >= 0) {
            var i = 0
            do {
                this.userTargetIds.item.add(targetIds[i])
                if (i == max) {
                    i++
                } else {
                    i++
                }
            } while (i <= max)
        }
    }

    fun setUserTargets(targets: List<DsApiTargetInfo>) {
        // Unlike setUserTargetIds, this installs a fresh list before copying the target ids.
        userTargetIds.item = ArrayList()
        val max = targets.size - 1
        if (max >= 0) {
            var i = 0
            do {
                this.userTargetIds.item.add(targets[i].id)
                if (i == max) {
                    i++
                } else {
                    i++
                }
            } while (i <= max)
        }
    }
}
