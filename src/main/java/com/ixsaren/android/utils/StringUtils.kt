package com.ixsaren.android.utils

/**
 * A null receiver or an empty substr gives an empty list. Matches never overlap: "aaaa" with "aa" gives [0, 2].
 */
fun String?.indexesOf(
    substr: String, 
    ignoreCase: Boolean = true
): List<Int> {
    if (this == null || substr.isEmpty()) return emptyList()
    return collectIndexesOf(substr, ignoreCase)
}

private tailrec fun String.collectIndexesOf(
    substr: String, 
    ignoreCase: Boolean,
    startIndex: Int = 0,
    found: List<Int> = emptyList(),
): List<Int> {
    val nextIndex = indexOf(substr, startIndex, ignoreCase)
    
    if(nextIndex == -1) {
        return found
    }
    
    return collectIndexesOf(
        substr = substr,
        ignoreCase = ignoreCase,
        startIndex = nextIndex + substr.length,
        found = found + nextIndex
    )
}
