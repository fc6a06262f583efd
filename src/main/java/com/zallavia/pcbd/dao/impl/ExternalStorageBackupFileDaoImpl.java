/*
 * Stores chunk records in MongoDB, spread over bucket collections chosen from each chunk's md5,
 * and also reads a single pre-bucket collection when a configuration flag asks for it. Lookups
 * match by md5 and, unless dedup is global, by user, then search the bucket before the pre-bucket,
 * and writes go back to the collection the chunk came from. Reference counts and the preEntry and
 * deleteProcessStarted flags decide which chunks an upload may reuse. The same counts decide which
 * chunks the delete side pages through, claims per gateway and removes. Unreferenced-chunk
 * records, blocklisted folders and backup files live in their default collections.
 */
package com.zallavia.pcbd.dao.impl;

import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.UnreferencedChunkDetail;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mapping.PersistentPropertyAccessor;
import org.springframework.data.mapping.PropertyHandler;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;
import org.springframework.data.mongodb.core.mapping.MongoPersistentProperty;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
public class ExternalStorageBackupFileDaoImpl implements ExternalStorageBackupFileDao {

	private static final Logger logger = LogManager.getLogger(ExternalStorageBackupFileDaoImpl.class);

	// the names DeleteExternalStorageDataServiceImpl builds: CHUNK_DETAIL (pre-bucket collection) and CHUNK_DETAIL_<n>
	public static final String CHUNK_DETAIL = "CHUNK_DETAIL";
	private static final String GLOBAL_DEDUP = "GLOBAL";
	private static final String GATEWAY_NAME = "gatewayName";
	private static final int PAGE_SIZE = 1000;

	@Autowired
	private MongoTemplate mongoTemplate;

	public static String chunkCollectionName(String md5) {
		// The bucket is the hash of the md5's bytes modulo the bucket count, made non-negative
		// afterwards. For example, a hash of -7 with 4 buckets gives -7 % 4 = -3, so the result is
		// CHUNK_DETAIL_3. Taking abs after the modulo cannot overflow, because the remainder is
		// always smaller than the bucket count. The bucket count must be positive, or the modulo
		// throws. Changing it sends existing md5s to different buckets.
		int bucket = Math.abs(Arrays.hashCode(md5.getBytes()) % PCHelperConstant.getChunkTotalBuckets());
		return CHUNK_DETAIL + "_" + bucket;
	}

	/**
	 * Lists every collection a full scan must visit: the pre-bucket one first when the flag is on,
	 * then buckets 0 to n-1. For example, with 3 buckets and the flag on, the list is
	 * CHUNK_DETAIL, CHUNK_DETAIL_0, CHUNK_DETAIL_1, CHUNK_DETAIL_2.
	 */
	public static List<String> chunkCollectionNames() {
		List<String> names = new ArrayList<>();
		if (PCHelperConstant.isChunkCollectionQueryRequired()) {
			names.add(CHUNK_DETAIL);
		}
		for (int bucket = 0; bucket < PCHelperConstant.getChunkTotalBuckets(); bucket++) {
			names.add(CHUNK_DETAIL + "_" + bucket);
		}
		return names;
	}

	private static List<String> collectionsForMd5(String md5) {
		// The md5's own bucket comes first, so findChunk returns a bucket match before it looks at
		// the pre-bucket collection.
		List<String> names = new ArrayList<>();
		names.add(chunkCollectionName(md5));
		if (PCHelperConstant.isChunkCollectionQueryRequired()) {
			names.add(CHUNK_DETAIL);
		}
		return names;
	}

	// a chunk read from the pre-bucket collection is written back there, every other one to its bucket
	private String collectionOf(ChunkDetail chunkDetail) {
		// A chunk without an id has not been stored yet, so it always goes to its bucket. With the
		// flag off, no existence query is run at all.
		if (PCHelperConstant.isChunkCollectionQueryRequired() && chunkDetail.getId() != null && mongoTemplate
				.exists(new Query(Criteria.where("id").is(chunkDetail.getId())), ChunkDetail.class, CHUNK_DETAIL)) {
			return CHUNK_DETAIL;
		}
		return chunkCollectionName(chunkDetail.getMd5());
	}

	// global dedup shares a chunk between all users; any other scope (USER, DISABLED, none) keeps it per user
	private static Criteria scope(String md5, String dedupValue, String userName, boolean ignoreCase) {
		// A null dedupValue counts as per-user scope. A blank userName drops the user filter even
		// in per-user scope.
		Criteria criteria = Criteria.where("md5").is(md5);
		if (!GLOBAL_DEDUP.equalsIgnoreCase(dedupValue) && StringUtils.hasText(userName)) {
			if (ignoreCase) {
				// Pattern.quote keeps regex characters in the name literal, so "a.b" does not
				// match "axb". The anchors stop a name from matching as a prefix or substring.
				criteria.and("userName").regex("^" + Pattern.quote(userName) + "$", "i");
			} else {
				criteria.and("userName").is(userName);
			}
		}
		return criteria;
	}

	private List<ChunkDetail> findChunks(String md5, Criteria criteria) {
		List<ChunkDetail> chunks = new ArrayList<>();
		for (String collectionName : collectionsForMd5(md5)) {
			// Matches from the bucket and the pre-bucket are concatenated as returned, with no
			// removal of duplicates.
			chunks.addAll(mongoTemplate.find(new Query(criteria), ChunkDetail.class, collectionName));
		}
		return chunks;
	}

	private ChunkDetail findChunk(String md5, Criteria criteria) {
		// The chunk with the highest refCount wins, and ties go to the newest chunkCreatedTime.
		// The first collection with any match returns, so a bucket hit hides a higher-ranked chunk
		// in the pre-bucket collection.
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "refCount", "chunkCreatedTime"));
		for (String collectionName : collectionsForMd5(md5)) {
			ChunkDetail chunkDetail = mongoTemplate.findOne(query, ChunkDetail.class, collectionName);
			if (chunkDetail != null) {
				return chunkDetail;
			}
		}
		return null;
	}

	// changes one stored chunk (bumping its version, as a save would) and brings the caller's copy up to date
	private boolean updateChunk(ChunkDetail chunkDetail, String collectionName, Criteria criteria, Update update) {
		// The criteria act as a condition. If the stored record no longer matches, for example
		// because another gateway claimed it, findAndModify returns null, nothing changes, and the
		// caller's object stays as it was. The version increment is added to the caller's Update
		// object itself.
		ChunkDetail updated = mongoTemplate.findAndModify(new Query(criteria), update.inc("version", 1),
				FindAndModifyOptions.options().returnNew(true), ChunkDetail.class, collectionName);
		if (updated == null) {
			return false;
		}
		MongoPersistentEntity<?> entity = mongoTemplate.getConverter().getMappingContext()
				.getRequiredPersistentEntity(ChunkDetail.class);
		// Copies every mapped property of the stored result onto the caller's instance, so it sees
		// the new version and the changed field without another read.
		PersistentPropertyAccessor<ChunkDetail> from = entity.getPropertyAccessor(updated);
		PersistentPropertyAccessor<ChunkDetail> to = entity.getPropertyAccessor(chunkDetail);
		entity.doWithProperties((PropertyHandler<MongoPersistentProperty>) property -> to.setProperty(property,
				from.getProperty(property)));
		return true;
	}

	private static Criteria unreferenced() {
		// The ne(true) test also matches records that have no preEntry field, so only an explicit
		// true protects a pre-entry chunk.
		return Criteria.where("refCount").lte(0).and("clientDedupRefCount").lte(0).and("preEntry").ne(true);
	}

	/**
	 * Results are ordered by ascending id with already-handled ids excluded, so callers page by
	 * passing back the ids they have processed. A null criteria selects all records, and a limit
	 * of zero or less means no limit.
	 */
	private static Query page(Criteria criteria, List<ObjectId> excludedIds, int limit) {
		Query query = new Query();
		if (criteria != null) {
			query.addCriteria(criteria);
		}
		if (!CollectionUtils.isEmpty(excludedIds)) {
			query.addCriteria(Criteria.where("id").nin(excludedIds));
		}
		query.with(Sort.by(Sort.Direction.ASC, "id"));
		if (limit > 0) {
			query.limit(limit);
		}
		return query;
	}

	@Override
	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		// save inserts or replaces by id in the collection that collectionOf picks, so a
		// pre-bucket chunk stays where it was read.
		mongoTemplate.save(chunkDetail, collectionOf(chunkDetail));
	}

	// the chunk comes from a batch's temp collection: its clientDedupRefCount holds the batch's new references only
	@Override
	public void saveChunkDetailForClientDedup(int cloudId, ChunkDetail chunkDetail) {
		String collectionName = collectionOf(chunkDetail);
		if (chunkDetail.getId() != null) {
			// The stored count is incremented rather than overwritten, so batches add up. For
			// example, a stored count of 2 plus a batch count of 3 gives 5.
			Update update = new Update().inc("clientDedupRefCount", chunkDetail.getClientDedupRefCount()).inc("version", 1);
			if (mongoTemplate.updateFirst(new Query(Criteria.where("id").is(chunkDetail.getId())), update,
					ChunkDetail.class, collectionName).getMatchedCount() > 0) {
				return;
			}
		}
		// This is reached when the chunk has no id or no stored record matched that id, so the
		// whole chunk is inserted with the batch's count as its starting value.
		mongoTemplate.insert(chunkDetail, collectionName);
	}

	@Override
	public void deleteChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		if (chunkDetail.getId() == null) {
			// Returns without touching the database, because a record can only be removed by id.
			logger.debug("chunk detail without id is not stored, nothing to delete for md5 " + chunkDetail.getMd5());
			return;
		}
		mongoTemplate.remove(new Query(Criteria.where("id").is(chunkDetail.getId())), ChunkDetail.class,
				collectionOf(chunkDetail));
	}

	@Override
	public ChunkDetail getChunkDetailForMd5AndUserName(int cloudId, String md5, String userName) {
		return findChunk(md5, scope(md5, null, userName, false));
	}

	@Override
	public List<ChunkDetail> getChunkDetailForMd5ToUpload(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase) {
		return findChunks(md5, scope(md5, dedupValue, userName, ignoreCase));
	}

	// a chunk that still has references, to add one more
	@Override
	public ChunkDetail getChunkDetailForMd51(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase) {
		// At least one of the two counts must be positive; a chunk whose counts are both zero or
		// below is left to the delete side.
		Criteria criteria = scope(md5, dedupValue, userName, ignoreCase).orOperator(Criteria.where("refCount").gt(0),
				Criteria.where("clientDedupRefCount").gt(0));
		return findChunk(md5, criteria);
	}

	// a chunk the delete job has not started on, so a reference can still be added safely
	@Override
	public ChunkDetail getChunkForUpdateRefCount(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase) {
		// A chunk whose delete has started is skipped, even if it still holds references.
		return findChunk(md5, scope(md5, dedupValue, userName, ignoreCase).and("deleteProcessStarted").ne(true));
	}

	// a chunk a client-dedup batch may reference: live or pre-entry, and not being deleted
	@Override
	public ChunkDetail getChunkDetailForMd5ForClientDedup(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase, String batchId) {
		// Pre-entry chunks qualify here even with zero counts, unlike in getChunkDetailForMd51.
		Criteria criteria = scope(md5, dedupValue, userName, ignoreCase).and("deleteProcessStarted").ne(true)
				.orOperator(Criteria.where("refCount").gt(0), Criteria.where("clientDedupRefCount").gt(0),
						Criteria.where("preEntry").is(true));
		ChunkDetail chunkDetail = findChunk(md5, criteria);
		logger.debug("client dedup lookup for batch " + batchId + " md5 " + md5 + " found " + (chunkDetail != null));
		return chunkDetail;
	}

	@Override
	public List<ChunkDetail> getChunkDetailListForMd5(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase) {
		return findChunks(md5, scope(md5, dedupValue, userName, ignoreCase));
	}

	@Override
	public ChunkDetail getChunkDetailById(int cloudId, ObjectId id, String collectionName) {
		// Searches only the named collection and returns null when the id is not there.
		return mongoTemplate.findById(id, ChunkDetail.class, collectionName);
	}

	// gatewayName null selects the chunks no gateway has claimed yet
	@Override
	public List<ChunkDetail> getChunksToDelete(int cloudId, String gatewayName, int limit, String collectionName,
			List<ObjectId> excludedIds) {
		// In MongoDB, is(null) also matches records without a gatewayName field, so never-claimed
		// chunks are included. The page is limited to limit records.
		Criteria criteria = unreferenced().and(GATEWAY_NAME).is(gatewayName);
		return mongoTemplate.find(page(criteria, excludedIds, limit), ChunkDetail.class, collectionName);
	}

	// claims an unclaimed, still unreferenced chunk for this gateway; false when it is gone, referenced or taken
	@Override
	public boolean updateChunkWithGatewayName(int cloudId, ChunkDetail chunkDetail, String gatewayName,
			String collectionName) {
		// Because the claim and its conditions run in one findAndModify, two gateways racing for
		// one chunk cannot both win. The second no longer matches once gatewayName is set.
		Criteria criteria = Criteria.where("id").is(chunkDetail.getId()).and(GATEWAY_NAME).is(null).and("refCount")
				.lte(0).and("clientDedupRefCount").lte(0);
		return updateChunk(chunkDetail, collectionName, criteria, new Update().set(GATEWAY_NAME, gatewayName));
	}

	@Override
	public void updateChunkAsDeleteStarted(int cloudId, ChunkDetail chunkDetail, boolean deleteProcessStarted) {
		// The collection comes from collectionOf, not from the caller, unlike in
		// updateChunkWithGatewayName.
		if (!updateChunk(chunkDetail, collectionOf(chunkDetail), Criteria.where("id").is(chunkDetail.getId()),
				new Update().set("deleteProcessStarted", deleteProcessStarted))) {
			logger.debug("chunk " + chunkDetail.getId() + " not found to mark delete started " + deleteProcessStarted);
		}
	}

	@Override
	public List<ChunkDetail> getUnReferencedChunks(int cloudId, String collectionName, List<ObjectId> excludedIds) {
		// Each call returns at most 1000 chunks. Callers repeat with the growing exclusion list
		// until a call returns an empty page.
		return mongoTemplate.find(page(unreferenced(), excludedIds, PAGE_SIZE), ChunkDetail.class, collectionName);
	}

	@Override
	public void saveDereferancedChunkDetail(int cloudId, UnreferencedChunkDetail unreferencedChunkDetail) {
		// Written to the default collection mapped for UnreferencedChunkDetail; save replaces a
		// record with the same id.
		mongoTemplate.save(unreferencedChunkDetail);
	}

	@Override
	public List<UnreferencedChunkDetail> getUnReferencedChunksFromNewColl(int cloudId, List<ObjectId> excludedIds) {
		// Reads every record in that collection, 1000 at a time, in ascending id order.
		return mongoTemplate.find(page(null, excludedIds, PAGE_SIZE), UnreferencedChunkDetail.class);
	}

	@Override
	public void deleteUnrefrancedChunkById(int cloudId, ObjectId id) {
		mongoTemplate.remove(new Query(Criteria.where("id").is(id)), UnreferencedChunkDetail.class);
	}

	// only while the chunk is still unreferenced: an upload may have taken it again meanwhile
	@Override
	public void deleteUnReferencedChunksByIdInChunkDetail(int cloudId, ObjectId id, String collectionName) {
		// If an upload has raised either count again in the meantime, the query matches nothing
		// and the chunk is kept.
		mongoTemplate.remove(new Query(Criteria.where("id").is(id).and("refCount").lte(0).and("clientDedupRefCount")
				.lte(0)), ChunkDetail.class, collectionName);
	}

	@Override
	public List<BlocklistedFolders> getAllBlacklistFolders(int cloudId) {
		return mongoTemplate.findAll(BlocklistedFolders.class);
	}

	@Override
	public void saveBlockListedFolders(int cloudId, BlocklistedFolders blocklistedFolders) {
		// insert, unlike save, fails with a duplicate key error when a record with the same id
		// already exists.
		mongoTemplate.insert(blocklistedFolders);
	}

	// the backup file of this user that was deduplicated against the given one
	@Override
	public BackupFile getBackupFileForDedupBackupId(int cloudId, String cloudName, String userName,
			String dedupBackupId) {
		// There is no sort, so if several records match, which one is returned is not defined.
		Query query = new Query(Criteria.where("userName").is(userName).and("dedupBackupId").is(dedupBackupId));
		return mongoTemplate.findOne(query, BackupFile.class);
	}

	@Override
	public void deleteBackupFile(int cloudId, String cloudName, String userName, String backupFileId) {
		// A 24-hex-digit id is converted to an ObjectId, and any other string is matched as a
		// plain string. The userName condition means only a file stored under that user is
		// removed.
		Object id = ObjectId.isValid(backupFileId) ? new ObjectId(backupFileId) : backupFileId;
		mongoTemplate.remove(new Query(Criteria.where("_id").is(id).and("userName").is(userName)), BackupFile.class);
	}
}
