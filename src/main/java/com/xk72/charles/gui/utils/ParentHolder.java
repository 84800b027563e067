package com.xk72.charles.gui.utils;

/**
 * The parent model that a TableUtils instance is kept for.
 */
public class ParentHolder {
}
