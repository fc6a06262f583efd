/*
 * Declares an interface with no operations, so implementing it requires no methods.
 */
package com.zallavia.pcbd.dao;

public interface BackupPolicyDao {
}
