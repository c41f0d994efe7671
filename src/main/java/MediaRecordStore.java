/*
 * Keeps media records in the MediaInfo1 record store, opening it, doing one operation and closing
 * it in each method. Records are found by splitting their UTF-8 text into fields and comparing
 * field 4 with a full file path, so insertRecord and readRecord both depend on findRecordId.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public abstract class MediaRecordStore {

	/**
	 * Returns null after printing the error when no record matches, since getRecord fails on the
	 * -1 id.
	 */
	public MediaRecord readRecord(String path) throws Exception {
		RecordStore rs = null;
		MediaRecord record = null;
		try {
			int recordId = findRecordId(path);
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			byte[] data = rs.getRecord(recordId);
			record = new MediaRecord(data);
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(rs!=null){
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
				rs = null;
			}
		}
		return record;
	}
	
	public void notifyChange(String path){
		
	}
	
	/**
	 * Failures, including an unknown id, are printed and not thrown.
	 */
	public void deleteRecord(int recordId){
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			rs.deleteRecord(recordId);
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(rs != null){
				try{
					rs.closeRecordStore();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			rs = null;
		}
	}
	
	
	/**
	 * Adds only when no record has this path, and writes the new id back into record.recordId.
	 * findRecordId runs first because it opens and closes the store itself.
	 */
	public void insertRecord(MediaRecord record)throws Exception{
		RecordStore rs = null;
		int recordId = findRecordId(record.path);
		if(recordId > 0){
			return;
		}
		try{
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			byte[] data = record.toBytes();
			recordId = rs.addRecord(data, 0, data.length);
			record.recordId = String.valueOf(recordId);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if(rs != null){
				rs.closeRecordStore();
				rs=null;
			}
			rs=null;
		}
	}
	
	/**
	 * Returns the id of the first record the enumeration yields whose field 4 equals path exactly,
	 * or -1; records that fail to decode or split do not match. The enumeration is destroyed and
	 * the store closed before returning.
	 */
	public int findRecordId(final String path) throws Exception{
		RecordStore rs = null;
		int recordId = -1;
		RecordEnumeration re = null;
		try {
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			re = rs.enumerateRecords(new RecordFilter(){
				private String recordValue = path;
				public boolean matches(byte[] data){
					try{
						String[] list = MediaUtils.split(new String(data,"UTF-8").trim(), "[@#$]");
						if(!list[4].equals(recordValue)){
							return false;
						}
						return true;
					}catch(Exception e){
					}
					return false;
				}
			}, null, true);
			if(re.hasNextElement()){
				recordId = re.nextRecordId();
			}
			return recordId;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if(re != null){
				re.destroy();
			}
			if(rs!=null){
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
				rs = null;
			}
		}
	}
}
