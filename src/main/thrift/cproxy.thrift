// Interface between cProxy and its callers. The Java code is generated at build time into
// com.pelvemex.ipc.generated; every name below is the one that the Java sources use.
namespace java com.pelvemex.ipc.generated

enum CloudStorageType {
  AWS,
  IBM_PUBLIC_COS,
  S3CLONE,
  FSERV,
  TEST
}

enum CloudProxyErrorCode {
  NONE,
  IOFAIL,
  INVAL,
  NOENT,
  EXIST,
  BUSY,
  NOSPC,
  AUTHERROR,
  TIMEOUT
}

enum OperationType {
  NONE,
  CREATE_BUCKET,
  DELETE_BUCKET,
  LIST_BUCKETS,
  PUT,
  GET,
  GETSIZE,
  DELETE,
  LIST
}

struct AwsCloudContext {
  1: string AwsRegion,
  2: string AwsAccessKey,
  3: string AwsSecretKey
}

struct S3CloneCloudContext {
  1: string S3CloneEndPoint,
  2: string S3CloneAccessKey,
  3: string S3CloneSecretKey,
  4: string S3CloneRegion
}

struct FservCloudContext {
  1: string TopDir
}

struct TestCloudContext {
  1: string testAccessKey,
  2: string testSecretKey
}

union UCloudContext {
  1: AwsCloudContext Aws,
  2: S3CloneCloudContext S3Clone,
  3: FservCloudContext Fserv,
  4: TestCloudContext Test
}

struct CloudClientConfig {
  1: string sourceIpAddress,
  2: i32 socketTimeout,
  3: i32 socketConnectTimeout,
  4: i32 perRequestTimeout,
  5: i32 clientExecTimeout,
  6: i32 numErrorRetries
}

struct CloudContext {
  1: CloudStorageType CloudKind,
  2: UCloudContext U,
  3: CloudClientConfig clientConfig
}

struct CreateBucketRequest {
  1: CloudContext Context,
  2: string Bucket
}

struct CreateBucketReply {
  1: CloudProxyErrorCode ErrorCode,
  2: string ErrorMsg
}

struct DeleteBucketRequest {
  1: CloudContext Context,
  2: string Bucket
}

struct DeleteBucketReply {
  1: CloudProxyErrorCode ErrorCode,
  2: string ErrorMsg
}

struct ListBucketsRequest {
  1: CloudContext Context
}

struct ListBucketsReply {
  1: list<string> Buckets,
  2: CloudProxyErrorCode ErrorCode,
  3: string ErrorMsg
}

struct PutRequest {
  1: CloudContext Context,
  2: string Bucket,
  3: string Key,
  4: binary Data
}

struct PutReply {
  1: CloudProxyErrorCode ErrorCode,
  2: string ErrorMsg
}

struct GetRequest {
  1: CloudContext Context,
  2: string Bucket,
  3: string Key
}

struct GetReply {
  1: binary Data,
  2: CloudProxyErrorCode ErrorCode,
  3: string ErrorMsg
}

struct DeleteRequest {
  1: CloudContext Context,
  2: string Bucket,
  3: string Key
}

struct DeleteReply {
  1: CloudProxyErrorCode ErrorCode,
  2: string ErrorMsg
}

struct GetSizeRequest {
  1: CloudContext Context,
  2: string Bucket,
  3: string Key
}

struct GetSizeReply {
  1: i64 Size,
  2: CloudProxyErrorCode ErrorCode,
  3: string ErrorMsg
}

struct ListRequest {
  1: CloudContext Context,
  2: string Bucket,
  3: string Prefix,
  4: string Delimiter
}

struct ListReply {
  1: list<string> Keys,
  2: CloudProxyErrorCode ErrorCode,
  3: string ErrorMsg
}

struct CreateChannelRequest {
  1: string ClientUuid
}

struct CreateChannelReply {
  1: string ChannelUuid,
  2: CloudProxyErrorCode ErrorCode,
  3: string ErrorMsg
}

struct DeleteChannelRequest {
  1: string ChannelUuid,
  2: string ClientUuid
}

struct DeleteChannelReply {
  1: CloudProxyErrorCode ErrorCode,
  2: string ErrorMsg
}

union UOperation {
  1: CreateBucketRequest CreateBucket,
  2: DeleteBucketRequest DeleteBucket,
  3: ListBucketsRequest ListBuckets,
  4: PutRequest Put,
  5: GetRequest Get,
  6: GetSizeRequest GetSize,
  7: DeleteRequest Delete,
  8: ListRequest List
}

struct Operation {
  1: OperationType OpKind,
  2: UOperation U
}

struct AsyncOperationRequest {
  1: string ChannelUuid,
  2: string ClientUuid,
  3: Operation Op,
  4: i64 CallbackId
}

struct AsyncOperationReply {
  1: CloudProxyErrorCode ErrorCode,
  2: string ErrorMsg
}

union UOperationReply {
  1: CreateBucketReply CreateBucket,
  2: DeleteBucketReply DeleteBucket,
  3: ListBucketsReply ListBuckets,
  4: PutReply Put,
  5: GetReply Get,
  6: GetSizeReply GetSize,
  7: DeleteReply Delete,
  8: ListReply List
}

struct OperationReply {
  1: OperationType OpKind,
  2: UOperationReply U
}

struct OperationDoneState {
  1: OperationReply Reply,
  2: i64 CallbackId
}

struct FetchAsyncOpResultsRequest {
  1: string ChannelUuid,
  2: string ClientUuid
}

// The four latency sums are in milliseconds.
struct FetchAsyncOpResultsReply {
  1: CloudProxyErrorCode ErrorCode,
  2: string ErrorMsg,
  3: i64 SubmitWorkLatencyMs,
  4: i64 CloudLatencyMs,
  5: i64 RespondWaitLatencyMs,
  6: i64 CproxyLatencyMs,
  7: list<OperationDoneState> DoneList
}

struct GetAsyncOperationsCountRequest {
  1: string ChannelUuid,
  2: string ClientUuid
}

struct GetAsyncOperationsCountReply {
  1: CloudProxyErrorCode ErrorCode,
  2: string ErrorMsg,
  3: i32 Count
}

struct FileServerEventualConsistentParams {
  1: CloudContext Context,
  2: bool enableEventConsistency,
  3: i64 syncDelayMs
}

service CloudProxy {
  CreateBucketReply CreateBucket(1: CreateBucketRequest request),
  DeleteBucketReply DeleteBucket(1: DeleteBucketRequest request),
  ListBucketsReply ListBuckets(1: ListBucketsRequest request),
  PutReply Put(1: PutRequest request),
  GetReply Get(1: GetRequest request),
  DeleteReply Delete(1: DeleteRequest request),
  GetSizeReply GetSize(1: GetSizeRequest request),
  ListReply List(1: ListRequest request),
  CreateChannelReply CreateChannel(1: CreateChannelRequest request),
  DeleteChannelReply DeleteChannel(1: DeleteChannelRequest request),
  AsyncOperationReply AsyncOperation(1: AsyncOperationRequest request),
  FetchAsyncOpResultsReply FetchAsyncOpResults(1: FetchAsyncOpResultsRequest request),
  GetAsyncOperationsCountReply GetAsyncOperationsCount(1: GetAsyncOperationsCountRequest request),
  void UpdateFileServeEventualConsistencyParams(1: FileServerEventualConsistentParams params)
}
