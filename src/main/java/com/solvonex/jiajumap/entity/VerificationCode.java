/*
 * Adds no fields; it is NewBaseEntity under a type name of its own.
 */
package com.solvonex.jiajumap.entity;

public class VerificationCode extends NewBaseEntity {

	private static final long serialVersionUID = 1L;

}
