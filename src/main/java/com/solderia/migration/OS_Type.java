/*
 * Names the two operating systems the program tells apart.
 */
package com.solderia.migration;

public enum OS_Type {
    OS_LINUX,
    OS_WINDOWS
}
