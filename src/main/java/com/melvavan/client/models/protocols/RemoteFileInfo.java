/*
 * Serializable holder of a remote file's fid and size, with no behaviour.
 */
package com.melvavan.client.models.protocols;

import java.io.Serializable;

public class RemoteFileInfo implements Serializable {
	public int fid;
	public int fileSize;
}
