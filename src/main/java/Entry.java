/**
 * Holds a name paired with a DataBlock value, both as public fields.
 */
public class Entry {
	
	public String name;
	public DataBlock value;
 
}
