/*
 * An empty interface: it declares no constants or methods.
 */
package com.core.cbx.data.entity;


public interface EntityConstants {

}
