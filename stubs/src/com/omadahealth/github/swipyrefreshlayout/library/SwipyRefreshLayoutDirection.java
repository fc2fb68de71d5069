/*
 * Stands in for SwipyRefreshLayoutDirection (omadahealth swipyrefreshlayout), which no package
 * registry serves. A replacement written for this project: the edge a pull starts from.
 */
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
