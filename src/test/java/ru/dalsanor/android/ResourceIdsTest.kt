package ru.dalsanor.android

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {

    @Test
    fun committedIdsResolveToTheirOwnResources() {
        val res = RuntimeEnvironment.getApplication().resources
        val mustExist = setOf("id", "layout", "menu", "mipmap", "navigation", "style", "xml")
        var resolved = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                val found = res.getIdentifier(name, type.simpleName, "ru.dalsanor.android")
                if (type.simpleName in mustExist) assertNotEquals("${type.simpleName}/$name", 0, found)
                if (found == 0) continue
                assertEquals("${type.simpleName}/$name", field.getInt(null), found)
                resolved++
            }
        }
        assertNotEquals(0, resolved)
    }
}
