/*
 * Stand-in for the host platform's API (not the platform): attachments in imports and exports.
 */
package kd.bos.export.util;

public class ImpExpAttachmentUtil {
}
