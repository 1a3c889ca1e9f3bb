package decoder.image.tiff;

/**
 * Defines an entry in the Image File Directory list.
 */
class IfdEntry
{
	/**
	 * Java short is signed, so tags above 32767 read as negative; compare with tag & 0xffff.
	 */
	public short tag;
	public short fieldType;
	public int count;
	public int valueOffset;
}
