/*
 * Declares SSH access to devices: downloading and uploading files, optionally with permissions,
 * and running commands either in cached sessions, streaming output, or in a non-cached session.
 * Callers can close unused sessions or stop cached ones per connection address. It also exposes
 * constants for a sudo placeholder in commands and the superuser name "root".
 */
package com.selleza.services;

import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.ConnectionAddress;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface SshService {
	public static final String SUDO_PLACEHOLDER = "%SUDO%";
	public static final String SSH_SUPERUSER_NAME = "root";

	List<Optional<byte[]>> downloadFiles(SshConnectionInfo connectionInfo, String... paths);
	Optional<byte[]> downloadFile(SshConnectionInfo connectionInfo, String path);
	void uploadFile(SshConnectionInfo connectionInfo, String path, byte[] content);
	void uploadFile(SshConnectionInfo connectionInfo, String path, byte[] content, String permissions);
	List<String> runCommands(SshConnectionInfo connectionInfo, String... commands);
	int runCommand(SshConnectionInfo connectionInfo, String path, OutputStream stdOut, OutputStream stdErr);
	SshCallResult runCommand(SshConnectionInfo connectionInfo, String command);
	SshCallResult runCommandInNonCachedSession(SshConnectionInfo connectionInfo, String command);
	void closeUnusedSessions(Collection<ConnectionAddress> addresses);
	void stopCachedSessions(ConnectionAddress connectionAddress);
}
