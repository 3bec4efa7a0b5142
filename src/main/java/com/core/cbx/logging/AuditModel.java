/*
 * An empty public class declaring no fields, constructors or methods.
 */
package com.core.cbx.logging;


public class AuditModel {

}
