package au.com.dorrodor.Common.FileSystem;

/**
 * The kind of entry a fsFileInfo describes.
 */
public enum fsFileTypeEnum
{
	FILE,
	DIRECTORY
}
