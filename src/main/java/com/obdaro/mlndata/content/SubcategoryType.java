/*
 * Content subcategories; RADAR is the only one declared.
 */
package com.obdaro.mlndata.content;

public enum SubcategoryType {
    RADAR
}
