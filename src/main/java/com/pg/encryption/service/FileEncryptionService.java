/*
 * Contract for turning a plain file into an encrypted file and back again, keyed by a salt key and
 * a user name.
 */
package com.pg.encryption.service;

import com.pg.exception.BaseException;

import java.io.File;

public interface FileEncryptionService {

	File encrypt(String saltKey, String userName, File inputFile, File encryptedFile) throws BaseException;

	File decrypt(String saltKey, String userName, File encryptedFile, File outputFile) throws BaseException;
}
