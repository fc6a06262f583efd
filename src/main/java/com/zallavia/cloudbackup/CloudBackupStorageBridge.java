/*
 * Storage-side contract used by backup code. It has an asynchronous upload notification that
 * returns a future status, plus lookups and removals over drive file records, batches, mail
 * batches, restore events and failed files, filtered by age in days, user, batch id or status.
 */
package com.zallavia.cloudbackup;

import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.DriveFileInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bson.types.ObjectId;

public interface CloudBackupStorageBridge {
    
    /**
     * The status arrives through the future, so callers cannot assume the upload has finished when
     * the method returns.
     */
    public CompletableFuture<UploadStatus> notifyService(Map<String, ? super Object> headers,InputStream in, User usr);   
    
    public List<DriveFileInfo> getDriveFileInfoList(int noOfDays);
    
    public void deleteBatchFromOdServer(ObjectId id, String userName);

    public List<ODBBackupBatch> getODBBatchList(int noOfDays, String userName);
    
    public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int noOfDays,String id);

    public void removeDriveItem(String id, boolean isRestore);
    
    public List<MailBackupBatch> getMailBatchList(int fileCount,String sKey);
	
    public List<RestoreEvents> getRestoreEventsList(int noOfRecords, String keyString);
    
	public long getTotalFilesCountByBatchId(int noOfDays,String id);

    public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int noOfDays,String id);
    
    public void addFailedFiles(DriveFileInfo dofi, String type);
    
    public List<DriveFileInfo> getFailedFiles(String userName);
    
    /**
     * Overload that also filters batches by a status code.
     */
    public List<ODBBackupBatch> getODBBatchList(int noOfDays, String userName, int status);
}
