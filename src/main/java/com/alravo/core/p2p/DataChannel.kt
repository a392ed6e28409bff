/*
 * Manages one peer-to-peer link with a remote peer. It wraps a PeerChannel, taken from a pool or
 * created new, and exchanges JSON control events and binary chunks over it, reporting connection
 * events to dataListener and transfer events to msgListener. On the download side, sendRequest
 * sends a REQUEST, or queues it while a download runs; a PIECE header sets receivingPiece and
 * attachmentsLeft, binary messages count the chunks down, and the last chunk sends PIECE_ACK and
 * releases the next queued request. On the upload side, sendPiece sends a PIECE header and queues
 * fixed-size chunks, and sendData and sendDataSync write them one at a time, each finished write
 * starting the next. A PIECE_CANCEL stores cancelSegId, which both the header step and the write
 * chain check. A connection timeout is posted at construction and removed on open or close.
 */
package com.alravo.core.p2p

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.abs.PlaylistInfo
import com.alravo.core.logger.LogConfig
import com.alravo.core.tracking.TrackerPeer
import com.alravo.core.utils.ExceptionUtils
import com.alravo.core.utils.GsonUtils
import com.alravo.core.utils.JsonUtils
import java.nio.ByteBuffer
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Receives PeerChannel callbacks as its PeerChannelListener and orders itself against other
 * channels by receiveWeight through compareTo.
 */
open class DataChannel(
    peerId: String,
    val remotePeerId: String,
    val initiator: Boolean,
    val config: P2pConfig,
    listener: DataChannelListener?,
    val sequential: Boolean,
    val channelName: String,
    var groupId: String?,
    pool: PeerChannelPool?
) : PeerChannelListener, Comparable<DataChannel> {
    /**
     * Puts the initiator's id first, so both ends compute the same name. For example, peer "a"
     * initiating to "b" gets "a-b", and "b" as responder also builds "a-b".
     */
    val name: String =
        if (initiator) String.format("%s-%s", peerId, remotePeerId) else String.format(
            "%s-%s",
            remotePeerId,
            peerId
        )

    /**
     * Receives connection-level events such as open, close, fail, timeout, signals, metadata and
     * peer lists; close sets it to null, so later events are dropped.
     */
    @Volatile
    var dataListener: DataChannelListener? = listener

    @JvmField
    var pendingTag: String? = null

    /**
     * Receives piece-transfer events (request, piece, ack, have, cancel, abort, not found, lost);
     * close also clears it.
     */
    @Volatile
    var msgListener: DataChannelMsgListener? = null

    /**
     * Invoked for every accepted binary chunk with a buffer over the chunk, the chunk's 1-based
     * number in original order, and the current PieceMsg.
     */
    var onPieceData: ((ByteBuffer, Int, PieceMsg) -> Unit)? = null

    /**
     * Becomes true on the first open and false on disconnect or close; it is one of the three
     * conditions in isReady.
     */
    @JvmField
    @Volatile
    var connected: Boolean = false

    /**
     * While false, onSignal keeps each outgoing signal in pendingSignals as well as forwarding it;
     * the list is cleared once the channel opens.
     */
    @Volatile
    var signalsSent: Boolean = false

    val pendingSignals: MutableList<JsonObject> = mutableListOf()
    /**
     * Stays "unknown" until METADATA carries ANDROID, IOS or WEB; any other value leaves it
     * unchanged.
     */
    var platform: String = "unknown"
    var isMobile: Boolean = false
    var isMobileNet: Boolean = false

    @JvmField
    var isWebMobile: Boolean = false

    /**
     * Set from the METADATA "super" flag; a super peer's receive weight is fixed at 1 after each
     * completed piece.
     */
    var isSuperPeer: Boolean = false
    var superToken: String? = null
    val peerChannel: PeerChannel
    /**
     * Filled from PLAYLIST messages keyed by url, only when config.isSharePlaylist is on; a later
     * message for the same url replaces the entry.
     */
    val playlists: MutableMap<String, PlaylistInfo> = HashMap()

    /**
     * The placeholder has zero attachments, so didReceiveBinaryMessage drops any binary data that
     * arrives before a real PIECE header.
     */
    @Volatile
    var receivingPiece: PieceMsg = PieceMsg(-1, "", 0, 0, 0, false)
    val peerTags: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()
    private val timeoutRunnable: Runnable

    @JvmField
    val createTime: Long = System.currentTimeMillis()
    /**
     * Set when a PIECE header arrives and reset to 0 when the piece completes; receiveSpeed
     * returns 0 while it is 0.
     */
    var lastPieceTime: Long = 0
    /**
     * Estimate in bytes per ms. It is first set from the METADATA round trip, then blended after
     * each completed piece, and it drives compareTo.
     */
    var receiveWeight: Int = 0
    /**
     * Upload speed measured from PIECE_ACK timing in onPieceAckStats, passed on with every
     * onDataChannelPieceAck.
     */
    var speed: Int = 0

    /**
     * Set when a REQUEST is accepted; a second REQUEST while it is true is answered with
     * PIECE_NOT_FOUND. uploadComplete clears it.
     */
    @Volatile
    var uploading: Boolean = false

    /**
     * True from sending a request until the piece completes with nothing queued, or until an
     * abort, a not-found reply or a disconnect; while true, sendRequest queues instead of sending.
     */
    @Volatile
    var downloading: Boolean = false

    /**
     * Set by CHOKE or by the fifth chokeIfSlow miss, cleared by UNCHOKE; while true, isReady is
     * false.
     */
    @Volatile
    var choked: Boolean = false
    /**
     * Requests made while downloading, sent one at a time as each piece completes or is reported
     * not found.
     */
    val sendReqQueue: ConcurrentLinkedQueue<Map<String, Any?>> = ConcurrentLinkedQueue()

    /**
     * Number of chunks still expected for receivingPiece; counted down by each binary message.
     */
    @Volatile
    var attachmentsLeft: Int = 0
    /**
     * Bytes per chunk used to compute the attachment count in sendPiece.
     */
    private val chunkSize = 64000

    @Volatile
    private var sendingPiece: SendingPiece = SendingPiece(null, -1, 0, false)

    @Volatile
    private var cancelSegId: String? = null
    /**
     * Chunks waiting to be written; cleared at the start of each piece and on cancel.
     */
    var sendBufferQueue: Queue<ByteBuffer> = ConcurrentLinkedQueue()

    @Volatile
    private var isSending: Boolean = false

    /**
     * Bytes handed to write for the current piece, reset in sendPieceMsg; on cancel it is reported
     * as the acknowledged size.
     */
    private var sentBytes: Int = 0

    /**
     * Raised by chokeIfSlow; once above zero it is sent as "miss" in every PIECE_ACK, and reaching
     * 5 chokes the peer.
     */
    private var missCount: Int = 0

    /*
     * 下载请求发起后更新
     */
    var lastRequestTime: Long = 0

    /**
     * Set when sendPiece has queued all chunks; 0 means no upload timing is pending.
     */
    var pieceStartTime: Long = 0
    /**
     * Grows by the METADATA "peers" count and is replaced by a positive STATS total_conns that
     * differs from it.
     */
    var peerCount: Int = 1

    /**
     * Refreshed by PIECE and REQUEST messages.
     */
    @JvmField
    var lastActivityTime: Long = createTime

    /**
     * Refreshed by every STATS message.
     */
    @JvmField
    var lastStatsTime: Long = createTime
    /**
     * When true, onDataChannelFail is told the channel may not be retried.
     */
    var notRetryable: Boolean = false

    /**
     * Bytes received for the current piece, reset on each PIECE header and on completion;
     * receiveSpeed divides it by elapsed time.
     */
    @Volatile
    var receivedBytes: Int = 0

    init {
        // If the channel does not open within 20000 ms of construction, the listener gets
        // onDataChannelTimeout; peerChannelDidOpen and close remove this callback.
        timeoutRunnable = Runnable {
            Logger.w("dc $name connection timeout")
            dataListener?.onDataChannelTimeout(this)
        }

        P2pUtils.handler.postDelayed(timeoutRunnable, 20000)

        // 从对等体池中获取对等体
        val peer = pool?.pollPeerChannel()
        // A pooled PeerChannel is rebound to this instance so its callbacks reach here; otherwise
        // a new one is built with this name, role and the configured ICE servers.
        if (peer != null) {
            Logger.i("get peer from pool, signal size ${peer.signals.size}")
            peer.listener = this
            peerChannel = peer
        } else {
            // 如果对等体池为空，则创建一个新的对等体
            peerChannel = PeerChannel(name, initiator, this, config.iceServers)
        }
    }

    /**
     * 发送下载请求消息，并标记为下载中
     *
     * @param msg 请求消息
     * @return 是否发送成功
     */
    fun sendRequestJson(msg: Map<String, Any?>): Boolean {
        // Marks downloading under the instance lock, matching the synchronized isReady, and stamps
        // lastRequestTime so the receive weight can be computed when the piece completes.
        synchronized(this) {
            downloading = true
        }
        lastRequestTime = System.currentTimeMillis()
        return sendJson(msg)
    }

    /**
     * 发送下一个请求
     *
     * @return 是否发送成功
     */
    fun sendNextQueued(): Boolean {
        // Returns true once a queued request was handed to sendRequestJson, whatever the send
        // result; callers treat false as "nothing left" and clear downloading.
        if (!sendReqQueue.isEmpty()) { // 检查请求队列是否为空
            val msg = sendReqQueue.poll() // 从队列中取出下一个请求
            Logger.i("get msg from sendReqQueue $msg")
            sendRequestJson(msg!!)
            return true
        }
        return false
    }

    /**
     * 发送JSON消息
     *
     * @param msg 要发送的消息
     * @return 是否发送成功
     */
    fun sendJson(msg: Map<String, Any?>): Boolean {
        // Sends only while the peer channel is connected; otherwise the message is not queued, is
        // simply dropped, and false is returned. Debug logging skips PLAYLIST and PEER_SIGNAL.
        if (this.peerChannel.isConnected) { // 检查对等通道是否已连接
            if (LogConfig.isDebug()) {
                val event = msg["event"]
                if (event != "PLAYLIST" && event != "PEER_SIGNAL") {
                    Logger.d("dc bufferSize ${this.peerChannel.dataChannel?.bufferedAmount() ?: 0} sendJSON $msg to $remotePeerId")
                }
            }
            peerChannel.sendJsonMessage(msg)
            return true
        } else {
            Logger.w("peerChannel $name not connected") // 打印错误信息
            return false
        }
    }

    /**
     * 发送下一块数据
     */
    fun sendDataSync() {
        // Performs one step of the upload write chain. It polls one buffer and writes it, and the
        // write callback calls this method again on success, so chunks leave in queue order with
        // one write outstanding. The chain stops, clearing isSending, when the queue is empty, the
        // channel is down or the piece is canceled.
        var done = sendingPiece.canceled
        val segId = sendingPiece.segId
        val sn = sendingPiece.sn
        val level = sendingPiece.level

        val canceledSegId = cancelSegId
        // Runs at most once per piece because it sets sendingPiece.canceled. It aborts the upload,
        // drops the pending chunks and reports the bytes already written as acknowledged with no
        // misses.
        if (!done && canceledSegId != null && canceledSegId == segId) {
            done = true
            Logger.i("cancel send data")
            sendPieceAbort("$segId transfer canceled")
            sendBufferQueue.clear()
            sendingPiece.canceled = true
            onPieceAckStats(sentBytes, 0)
            msgListener?.onDataChannelPieceAck(this, canceledSegId, sn, level, sentBytes, speed)
        }

        // After a failed write the chain stops with the remaining buffers still queued; the next
        // sendData starts a new chain.
        if (!done && peerChannel.isConnected && !sendBufferQueue.isEmpty()) {
            isSending = true
            // Another thread may empty the queue between the isEmpty check and poll. The loop then
            // ends as if the queue had drained, so sendData can start a new one.
            val buf = sendBufferQueue.poll() ?: run { isSending = false; return }
            // Counted when the buffer is handed to write, before the write completes.
            sentBytes += buf.remaining()
            peerChannel.write(buf) { success ->
                if (success) {
                    sendDataSync()
                } else {
                    isSending = false
                    Logger.e("datachannel send buffer error!")
                }
            }
        } else {
            isSending = false
        }
    }

    /**
     * 更新Piece相关统计信息
     */
    fun onPieceAckStats(bufsize: Int, miss: Int) {
        if (pieceStartTime != 0L) {
            // The time since the piece started is doubled, so speed is half of bytes per ms. For
            // example, 128000 bytes over 100 ms gives time 200 and speed 640. A zero elapsed time
            // leaves speed unchanged instead of dividing by zero.
            val time: Int = (System.currentTimeMillis() - pieceStartTime).toInt() * 2
            if (time != 0) {
                this.speed = bufsize / time
            }
            // Cleared so a later ack does not measure against the same start time.
            pieceStartTime = 0
        }
        if (miss > 0) {
            Logger.w("peer $remotePeerId miss $miss")
        }
    }

    // 方法：接收信号
    override fun onSignal(json: JsonObject) {
        // Forwards every signal; keeping a copy happens only before signalsSent is set.
        if (!signalsSent) {
            pendingSignals.add(json)
        }
        dataListener?.onDataChannelSignal(this, json)
    }

    // 方法：对等通道打开
    override fun peerChannelDidOpen() {
        // Drops buffered signals and cancels the timeout on every open, but the open callback
        // fires only the first time; it runs before connected becomes true, so isReady is still
        // false inside it.
        if (LogConfig.isDebug()) {
            Logger.d("peerchannel opened $name")
        }
        pendingSignals.clear()
        P2pUtils.handler.removeCallbacks(timeoutRunnable)
        if (!connected) {
            dataListener?.onDataChannelOpen(this)
            connected = true
        }
    }

    // 方法：对等通道关闭
    override fun peerChannelDidClose() {
        if (LogConfig.isDebug()) {
            Logger.d("peerchannel closed $name")
        }
        // Listener exceptions are caught and logged so they do not escape into the PeerChannel
        // callback.
        try {
            dataListener?.onDataChannelClose(this, false)
        } catch (e: Exception) {
            Logger.e(ExceptionUtils.getStackTrace(e))
        }
    }

    // 方法：对等通道断开连接
    override fun peerChannelDidDisconnect() {
        if (LogConfig.isDebug()) {
            Logger.d("peerchannel disconnected $name")
        }
        // Ends any download state, but requests already in sendReqQueue stay queued.
        connected = false
        if (downloading) {
            downloading = false
        }

        msgListener?.onDataChannelDisconnect(this)
    }

    // 方法：对等通道失败
    override fun peerChannelDidFail() {
        if (LogConfig.isDebug()) {
            Logger.d("peerchannel failed $name")
        }
        try {
            // The retry flag passed on is the inverse of notRetryable.
            dataListener?.onDataChannelFail(this, !notRetryable)
        } catch (e: Exception) {
            Logger.e(ExceptionUtils.getStackTrace(e))
        }
    }

    // 方法：接收二进制消息
    override fun didReceiveBinaryMessage(data: ByteBuffer) {
        // Binary data is accepted only while a download is marked and a PIECE header announced a
        // nonzero attachment count.
        if (!downloading) {
            Logger.e("peer is not downloading, data ignored")
            return
        }
        if (receivingPiece.attachments == 0) {
            Logger.e("peer pieceMsg is not init, data ignored")
            return
        }
        // Maps the countdown to a 1-based chunk number in original order. With 3 attachments sent
        // forward, the chunks arrive with attachmentsLeft 2, 1, 0 and get numbers 1, 2, 3; with
        // reverse, the same countdown gives 3, 2, 1, which matches a sender that wrote its chunks
        // last first.
        attachmentsLeft--
        val dataSn = if (receivingPiece.reverse)
            attachmentsLeft + 1
        else
            receivingPiece.attachments - attachmentsLeft
        // A chunk beyond the announced attachment count drives attachmentsLeft below zero, so the
        // chunk is dropped instead of being handed on.
        if (attachmentsLeft < 0) {
            Logger.e("peer dataSn $dataSn, data ignored")
            return
        }
        val isDataComplete = attachmentsLeft == 0

        synchronized(this) {
            receivedBytes += data.remaining()
        }

        // Wraps the backing array of data in a new buffer before handing it on.
        onPieceData?.invoke(ByteBuffer.wrap(data.array()), dataSn, receivingPiece)
        if (isDataComplete) {
            // 计算接收权重
            if (lastRequestTime > 0) {
                // Blends a per-piece rate into the weight. A non-super peer delivering 500000
                // bytes in 250 ms gives 2000; with a previous weight of 1000, the new weight is
                // 0.6*1000 + 0.4*2000 = 1400. A super peer's weight of 1 sorts after any larger
                // measured weight in compareTo.
                val time =
                    (System.currentTimeMillis() - lastRequestTime).toInt()
                if (time > 0) {
                    var weight: Int
                    if (this.isSuperPeer) {
                        weight = 1
                    } else {
                        weight = receivingPiece.size / time // 计算结果保留在字节/毫秒
                        if (receiveWeight > 0) {
                            weight = (receiveWeight * 0.6 + weight * 0.4).toInt()
                        }
                    }
                    receiveWeight = weight
                }
            }

            // The ack echoes sn, seg_id and size; level is included only for sn >= 0, and miss
            // only once missCount is positive.
            val piece = mutableMapOf<String, Any?>()
            piece["event"] = "PIECE_ACK"
            piece["sn"] = receivingPiece.sn
            piece["seg_id"] = receivingPiece.segId
            if (receivingPiece.sn >= 0) {
                piece["level"] = receivingPiece.level
            }
            piece["size"] = receivingPiece.size
            if (missCount > 0) {
                piece["miss"] = missCount
            }
            sendJson(piece)
            // Clears timing and byte counters, then either sends the next queued request, which
            // keeps downloading true, or ends the download.
            lastRequestTime = 0
            lastPieceTime = 0
            receivedBytes = 0

            if (!sendNextQueued()) {
                synchronized(this) {
                    downloading = false // 如果没有待发送请求，设置downloading为false
                }
            }
        }
    }

    /**
     * JSON消息接收回调
     *
     * @param json 接收到的JSON对象
     */
    override fun didReceiveJSONMessage(json: JsonObject) {
        // Dispatches on the "event" string; a message without one is logged and ignored.
        val event = JsonUtils.getString(json, "event")
        if (event == null) {
            Logger.w("unknown dc event")
            if (LogConfig.isDebug()) Logger.d(json)
            return
        }

        when (event) {
            "CLOSE" -> {
                if (LogConfig.isDebug()) {
                    Logger.d("Receive DC_CLOSE")
                }
                // Forwarded only while connected; the remote's fatal flag is passed through.
                if (this.peerChannel.isConnected) {
                    dataListener?.onDataChannelClose(
                        this,
                        JsonUtils.getBoolean(json, "fatal")
                    )
                }
            }

            "METADATA" -> {
                // For the initiator, lastRequestTime was stamped in sendMetadata, so the delay is
                // the metadata round trip. For example, 200 ms gives an initial weight of 100000 /
                // 200 = 500.
                if (initiator) {
                    val lastRequestDelay =
                        (System.currentTimeMillis() - lastRequestTime).toInt()
                    if (lastRequestDelay > 0) {
                        // 根据最后一次请求计算权重
                        receiveWeight = 100000 / lastRequestDelay
                        Logger.i("handle Metadata from $remotePeerId initial weight $receiveWeight")
                    }
                    lastRequestTime = 0
                }

                // 检查通道名称是否匹配
                val channelName = JsonUtils.getString(json, "channel")
                // A missing or different channel name closes the link, and close nulls both
                // listeners, so no metadata callback follows.
                if (channelName != this.channelName) {
                    Logger.e("peer channel $channelName not matched!")
                    close()
                    return
                }

                // 更新平台信息
                val platform = JsonUtils.getString(json, "platform")
                if (platform != null) {
                    when (platform) {
                        "ANDROID" -> this.platform = "ANDROID"
                        "IOS" -> this.platform = "IOS"
                        "WEB" -> this.platform = "WEB"
                    }
                }

                // 更新移动端信息
                isMobile = JsonUtils.getBoolean(json, "mobile")
                isMobileNet = JsonUtils.getBoolean(json, "mobile_net")
                // Depends on platform being set just above, so a WEB value from the same message
                // counts.
                isWebMobile = isMobile && this.platform == "WEB"

                // 更新超级对等方信息
                if (JsonUtils.getBoolean(json, "super")) {
                    Logger.i("got super peer $remotePeerId")
                    isSuperPeer = true
                    superToken = JsonUtils.getString(json, "token")
                }

                // 更新版本号
                val version = JsonUtils.getString(json, "version")

                // 更新对等方数量
                val peers = JsonUtils.getInt(json, "peers")
                // Example: peerCount 1 and peers 4 give 5; zero or negative values are ignored.
                if (peers > 0) {
                    peerCount = peerCount + peers
                    Logger.i("$remotePeerId now has $peerCount peers")
                }

                Logger.i("$remotePeerId platform ${this.platform} version $version")

                // 触发元数据回调
                try {
                    dataListener?.onDataChannelMetaData(this, json)
                } catch (e: Exception) {
                    Logger.e(ExceptionUtils.getStackTrace(e))
                }
            }

            "PIECE" -> {
                // A new header replaces receivingPiece and attachmentsLeft and zeroes
                // receivedBytes, so a header arriving mid-transfer restarts counting. Without
                // seg_id, only the timestamps are updated.
                lastPieceTime = System.currentTimeMillis()
                lastActivityTime = lastPieceTime // 更新lastActivityTime
                val segId = JsonUtils.getString(json, "seg_id")
                if (segId == null) {
                    Logger.e("DC_PIECE segId == null")
                    return
                }
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                val size = JsonUtils.getInt(json, "size")
                val reverse = JsonUtils.getBoolean(json, "reverse")
                val attachments = JsonUtils.getInt(json, "attachments")
                attachmentsLeft = attachments
                receivingPiece = PieceMsg(
                    sn,
                    segId,
                    level,
                    size,
                    attachments,
                    reverse
                )
                synchronized(this) {
                    receivedBytes = 0 // 重置接收字节数
                }
                msgListener?.onDataChannelPiece(this, receivingPiece) // 通知消息监听器
            }

            "PIECE_ACK" -> {
                // Ignored after a local cancel, because sendDataSync already reported that piece
                // to the listener. Stats are updated before seg_id is checked.
                if (sendingPiece.canceled) {
                    return
                }
                val bufSize = JsonUtils.getInt(json, "size")
                val miss = JsonUtils.getInt(json, "miss")
                onPieceAckStats(bufSize, miss) // 更新统计信息
                val segId = JsonUtils.getString(json, "seg_id")
                if (segId == null) {
                    Logger.e("DC_PIECE_ACK segId == null")
                    return
                }
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")

                if (LogConfig.isDebug()) Logger.d("Receive DC_PIECE_ACK SN $sn segId $segId from $remotePeerId")
                msgListener?.onDataChannelPieceAck(this, segId, sn, level, bufSize, speed) // 通知消息监听器
            }

            "HAVE", "HAVE_REVERSE" -> {
                val sn = JsonUtils.getLong(json, "sn")
                val segId = JsonUtils.getString(json, "seg_id")
                val level = JsonUtils.getInt(json, "level")
                // The direction comes from the event name rather than from a field.
                val reverse = event == "HAVE_REVERSE"
                val complete = JsonUtils.getBoolean(json, "complete")
                if (msgListener != null && segId != null) {
                    msgListener?.onDataChannelHave(
                        this,
                        sn,
                        segId,
                        level,
                        reverse,
                        complete
                    ) // 通知消息监听器
                } else {
                    if (segId == null) {
                        Logger.e("$event segId is null")
                    }
                }
            }

            "PIECE_CANCEL" -> {
                // Overwrites any earlier cancel, even with null; it takes effect at the next
                // sendPieceMsg or at the next write-chain step.
                cancelSegId = JsonUtils.getString(json, "seg_id")
                if (LogConfig.isDebug()) Logger.d("DC_PIECE_CANCEL segId $cancelSegId from $remotePeerId")
                val canceledSegId = cancelSegId
                if (msgListener != null && canceledSegId != null) {
                    msgListener?.onDataChannelPieceCancel(
                        this,
                        canceledSegId,
                        JsonUtils.getLong(json, "sn"),
                        JsonUtils.getInt(json, "level")
                    ) // 通知消息监听器
                }
            }

            "LOST" -> {
                val sn = JsonUtils.getLong(json, "sn")
                val segId = JsonUtils.getString(json, "seg_id")
                val level = JsonUtils.getInt(json, "level")
                // segId is passed on even when absent, unlike HAVE.
                msgListener?.onDataChannelLost(this, sn, segId, level) // 通知消息监听器
            }

            "PIECE_ABORT" -> {
                // Acts only during a download and reports the piece from receivingPiece, since the
                // abort message carries only a reason.
                if (downloading) {
                    downloading = false // 如果正在下载，设置downloading为false
                    val reason = JsonUtils.getString(json, "reason")
                    msgListener?.onDataChannelPieceAbort(
                        this,
                        receivingPiece.sn,
                        receivingPiece.segId,
                        receivingPiece.level,
                        reason
                    ) // 通知消息监听器
                }
            }

            "PIECE_NOT_FOUND" -> {
                if (LogConfig.isDebug()) Logger.d("Receive DC_PIECE_NOT_FOUND")
                // The next queued request goes out before the listener hears of the miss.
                if (!sendNextQueued()) {
                    synchronized(this) {
                        downloading = false // 如果没有待发送请求，设置downloading为false
                    }
                }
                val segId = JsonUtils.getString(json, "seg_id")
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                msgListener?.onDataChannelPieceNotFound(this, segId, sn, level) // 通知消息监听器
            }

            "REQUEST" -> {
                lastActivityTime = System.currentTimeMillis() // 更新lastActivityTime
                val urgent = JsonUtils.getBoolean(json, "urgent")
                val segId = JsonUtils.getString(json, "seg_id")
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                val reverse = JsonUtils.getBoolean(json, "reverse")
                // Only one upload is served at a time; a request arriving during an upload is
                // refused at once with PIECE_NOT_FOUND.
                if (!uploading) {
                    uploading = true // 设置uploading为true
                    msgListener?.onDataChannelRequest(
                        this,
                        segId,
                        sn,
                        level,
                        urgent,
                        reverse
                    ) // 通知消息监听器
                } else {
                    Logger.e("$remotePeerId is uploading when receive request") // 记录错误日志
                    sendPieceNotFound(segId, sn, level) // 发送Piece未找到消息
                }
            }

            "PLAYLIST" -> {
                // Entries need both url and data; seq is stored with the data.
                if (config.isSharePlaylist) {
                    val url = JsonUtils.getString(json, "url")
                    val data = JsonUtils.getString(json, "data")
                    val seq = JsonUtils.getLong(json, "seq")
                    if (url != null && data != null) {
                        playlists[url] = PlaylistInfo(seq, data)
                    }
                }
            }

            "CHOKE" -> {
                choked = true // 设置choked为true
                Logger.i("choke peer $remotePeerId")
            }

            "UNCHOKE" -> {
                choked = false // 设置choked为false
                Logger.i("unchoke peer $remotePeerId")
            }

            "STATS" -> {
                lastStatsTime = System.currentTimeMillis()
                val totalPeers = JsonUtils.getInt(json, "total_conns") // 获取STATS消息中的total_conns值
                // Zero or negative totals leave peerCount unchanged.
                if (totalPeers > 0 && peerCount != totalPeers) {
                    peerCount = totalPeers // 更新peerCount
                    Logger.i("$remotePeerId now has $peerCount peers")
                }
            }

            "PEERS" -> {
                if (LogConfig.isDebug()) Logger.d("Receive DC_PEERS")
                // An empty parsed list is not forwarded.
                val peers = JsonUtils.getJsonArray(json, "peers")
                val peerList = GsonUtils.parseList(peers, TrackerPeer::class.java)
                if (peerList.isNotEmpty()) {
                    dataListener?.onDataChannelPeers(this, peerList)
                }
            }

            "GET_PEERS" -> {
                if (LogConfig.isDebug()) Logger.d("Receive DC_GET_PEERS")
                dataListener?.onDataChannelGetPeers(this)
            }

            "PEER_SIGNAL" -> {
                // data and reason may be absent; the message is forwarded only when action,
                // to_peer_id and from_peer_id are all present.
                val action = JsonUtils.getString(json, "action")
                val toPeerId = JsonUtils.getString(json, "to_peer_id")
                val fromPeerId = JsonUtils.getString(json, "from_peer_id")
                val data = json.getAsJsonObject("data")
                val reason = JsonUtils.getString(json, "reason")
                val fatal = JsonUtils.getBoolean(json, "fatal")
                if (toPeerId != null && fromPeerId != null && action != null) {
                    dataListener?.onDataChannelPeerSignal(
                        this,
                        action,
                        toPeerId,
                        fromPeerId,
                        data,
                        reason,
                        fatal
                    )
                }
            }

            else -> {
                Logger.w("unknown dc event")
                if (LogConfig.isDebug()) Logger.d(json)
            }
        }
    }

    /**
     * 判断通道是否准备就绪
     *
     * @return 是否准备就绪
     */
    @Synchronized
    fun isReady(): Boolean {
        // Synchronized like the locked writes of downloading; a channel is ready only when open,
        // idle and not choked.
        return connected && !downloading && !choked
    }

    /**
     * 关闭通道
     */
    fun close() {
        // Both listeners are set to null, so events raised after close are not delivered.
        peerChannel.close()
        connected = false
        P2pUtils.handler.removeCallbacks(timeoutRunnable)
        dataListener = null
        msgListener = null
    }

    /**
     * 发送元数据
     *
     * @param field 元数据字段
     * @param sequential 是否为顺序
     * @param peers 对等方数量
     * @param isMobileNet 是否移动网络
     * @return 是否发送成功
     */
    fun <T> sendMetadata(
        field: T,
        sequential: Boolean,
        peers: Int,
        isMobileNet: Boolean
    ): Boolean {
        // The initiator stamps the send time so the remote's METADATA reply yields the initial
        // receive weight. "mobile" is true unless the device is configured as a set-top box.
        if (initiator) {
            lastRequestTime = System.currentTimeMillis()
        }
        val mobile = !config.isSetTopBox
        val metadata = mutableMapOf<String, Any?>()
        metadata["event"] = "METADATA"
        metadata["field"] = field // 元数据字段
        metadata["platform"] = "ANDROID" // 平台信息
        metadata["channel"] = channelName // 通道名称
        metadata["version"] = "3.6.7" // 版本号
        metadata["sequential"] = sequential // 是否为顺序
        metadata["peers"] = peers // 对等方数量
        metadata["mobile"] = mobile // 是否移动设备
        metadata["mobile_net"] = isMobileNet // 是否移动网络
        return sendJson(metadata) // 发送元数据消息
    }

    /**
     * 发送Piece中止消息
     *
     * @param reason 中止原因
     * @return 是否发送成功
     */
    fun sendPieceAbort(reason: String): Boolean {
        // Sends nothing and returns false when no upload is flagged and no chunks are pending;
        // otherwise it clears uploading before sending.
        if (!uploading && sendBufferQueue.isEmpty()) {
            return false
        }
        uploadComplete()
        val abort = mutableMapOf<String, Any?>()
        abort["event"] = "PIECE_ABORT"
        abort["reason"] = reason
        return sendJson(abort)
    }

    /**
     * 发送Have消息
     *
     * @param sn 序列号
     * @param segId 片段ID
     * @param level 级别
     * @param reverse 是否逆序
     * @param isEnded 是否结束
     * @return 是否发送成功
     */
    fun sendHave(sn: Long, segId: String, level: Int, reverse: Boolean, isEnded: Boolean): Boolean {
        // As in the other piece messages, level is sent only for sn >= 0; complete is sent only
        // with HAVE, not HAVE_REVERSE.
        if (sn >= 0) {
            if (LogConfig.isDebug()) Logger.d("sendMsgHave $sn to $remotePeerId reverse $reverse complete $isEnded")
        } else {
            if (LogConfig.isDebug()) Logger.d("sendMsgHave $segId to $remotePeerId reverse $reverse complete $isEnded")
        }
        val have = mutableMapOf<String, Any?>()
        if (reverse) {
            have["event"] = "HAVE_REVERSE"
        } else {
            have["event"] = "HAVE"
            have["complete"] = isEnded
        }
        have["sn"] = sn
        if (sn >= 0) {
            have["level"] = level
        }
        have["seg_id"] = segId
        return sendJson(have)
    }

    /**
     * 发送Lost消息
     *
     * @param sn 序列号
     * @param segId 片段ID
     * @param level 级别
     * @return 是否发送成功
     */
    fun sendLost(sn: Long, segId: String, level: Int): Boolean {
        val lost = mutableMapOf<String, Any?>()
        lost["event"] = "LOST"
        lost["sn"] = sn
        lost["seg_id"] = segId
        if (sn >= 0) {
            lost["level"] = level
        }
        return sendJson(lost)
    }

    /**
     * 发送Piece未找到消息
     *
     * @param segId 片段ID
     * @param sn 序列号
     * @param level 级别
     * @return 是否发送成功
     */
    fun sendPieceNotFound(segId: String?, sn: Long, level: Int): Boolean {
        // Clears uploading first, so the next REQUEST can be accepted.
        uploadComplete()
        if (LogConfig.isDebug()) Logger.d("sendPieceNotFound $sn to $remotePeerId")
        val notFound = mutableMapOf<String, Any?>()
        notFound["event"] = "PIECE_NOT_FOUND"
        notFound["sn"] = sn
        if (sn >= 0) {
            notFound["level"] = level
        }
        if (segId != null) {
            notFound["seg_id"] = segId
        }
        return sendJson(notFound)
    }

    /**
     * 发送PEER_SIGNAL消息
     *
     * @param toPeerId 目标对等方ID
     * @param fromPeerId 来源对等方ID
     * @param data 信号数据
     * @return 是否发送成功
     */
    fun sendPeerSignal(toPeerId: String, fromPeerId: String, data: JsonObject?): Boolean {
        // The "signal" action wraps relayed signalling data; data is omitted when null.
        val peerSignal = mutableMapOf<String, Any?>()
        peerSignal["event"] = "PEER_SIGNAL"
        peerSignal["action"] = "signal"
        peerSignal["to_peer_id"] = toPeerId
        peerSignal["from_peer_id"] = fromPeerId
        if (data != null) {
            peerSignal["data"] = data
        }
        return sendJson(peerSignal)
    }

    /**
     * 发送拒绝消息
     *
     * @param toPeerId 目标对等方ID
     * @param fromPeerId 来源对等方ID
     * @param reason 拒绝原因
     * @param fatal 是否致命错误
     * @return 是否发送成功
     */
    fun sendPeerReject(
        toPeerId: String,
        fromPeerId: String,
        reason: String?,
        fatal: Boolean
    ): Boolean {
        // The "reject" action carries fatal always and reason only when given.
        val reject = mutableMapOf<String, Any?>()
        reject["event"] = "PEER_SIGNAL"
        reject["action"] = "reject"
        reject["to_peer_id"] = toPeerId
        reject["from_peer_id"] = fromPeerId
        reject["fatal"] = fatal
        if (reason != null) {
            reject["reason"] = reason
        }
        return sendJson(reject)
    }

    /**
     * 发送Piece消息
     *
     * @param pieceMsg Piece消息
     * @return 是否发送成功
     */
    fun sendPieceMsg(pieceMsg: PieceMsg): Boolean {
        // A canceled segment aborts the upload and returns false, so sendPiece writes no chunks.
        // cancelSegId is not cleared here, so a later piece with the same segment id is refused
        // too.
        val canceledSegId = cancelSegId
        if (canceledSegId != null && canceledSegId == pieceMsg.segId) {
            Logger.i("cancel send piece msg")
            sendPieceAbort("$canceledSegId piece canceled")
            sendingPiece.canceled = true
            return false
        }
        // Starts a fresh upload record with canceled false, empties leftover chunks and resets
        // sentBytes before the header is sent.
        sendingPiece =
            SendingPiece(pieceMsg.segId, pieceMsg.sn, pieceMsg.level, false)
        sendBufferQueue.clear()
        sentBytes = 0
        val piece = mutableMapOf<String, Any?>()
        piece["event"] = "PIECE"
        piece["attachments"] = pieceMsg.attachments
        piece["seg_id"] = pieceMsg.segId
        piece["sn"] = pieceMsg.sn
        if (pieceMsg.sn >= 0) {
            piece["level"] = pieceMsg.level
        }
        piece["size"] = pieceMsg.size
        piece["reverse"] = pieceMsg.reverse
        return sendJson(piece)
    }

    /**
     * 发送缓冲区数组
     *
     * @param bufArray 缓冲区数组
     * @return 发送的缓冲区数量
     */
    fun sendBufferArray(bufArray: List<ByteBuffer>): Int {
        // Returns how many buffers were offered, not how many were accepted; each goes through
        // sendData and joins the write chain.
        val size = bufArray.size
        var i = 0
        while (i < size) {
            sendData(bufArray[i])
            i++
        }
        return size
    }

    fun uploadComplete() {
        Logger.i("$remotePeerId upload complete")
        uploading = false
    }

    /**
     * 发送Piece
     *
     * @param data Piece数据
     * @param segId 片段ID
     * @param sn 序列号
     * @param level 级别
     * @param reverse 是否逆序
     */
    fun sendPiece(data: ByteArray, segId: String, sn: Long, level: Int, reverse: Boolean) {
        val size = data.size
        // Ceiling division: 150000 bytes give 2 full chunks plus 22000 left over, so 3
        // attachments.
        var attachments: Int = size / chunkSize
        if (size % chunkSize != 0) attachments++
        val pieceMsg = PieceMsg(sn, segId, level, size, attachments, reverse)
        if (!sendPieceMsg(pieceMsg)) {
            return
        }
        val dataList: List<ByteBuffer> = P2pUtils.splitBuffer(data)
        // In reverse mode the chunk list is sent last first; the receiver's numbering in
        // didReceiveBinaryMessage restores the original order.
        sendBufferArray(if (reverse) dataList.asReversed() else dataList)
        // The upload is marked complete once its chunks are queued, and pieceStartTime starts the
        // clock for the speed computed when PIECE_ACK arrives.
        uploadComplete()
        pieceStartTime = System.currentTimeMillis()
    }

    /**
     * 发送请求
     *
     * @param segId 片段ID
     * @param sn 序列号
     * @param level 级别
     * @param urgent 是否紧急
     * @param reverse 是否逆序
     * @return 是否发送成功
     */
    fun sendRequest(
        segId: String?,
        sn: Long,
        level: Int,
        urgent: Boolean,
        reverse: Boolean
    ): Boolean {
        val msg = mutableMapOf<String, Any?>()
        msg["event"] = "REQUEST"
        msg["sn"] = sn
        if (segId != null) {
            msg["seg_id"] = segId
        }
        if (sn >= 0) {
            msg["level"] = level
        }
        msg["urgent"] = urgent
        msg["reverse"] = reverse
        // While a download is in progress the request is queued and true is returned;
        // sendNextQueued sends it later.
        if (downloading) {
            Logger.i("$remotePeerId add req $segId in queue")
            sendReqQueue.offer(msg) // 将请求添加到队列中
            return true
        } else {
            return sendRequestJson(msg) // 发送请求
        }
    }

    /**
     * 接收速度计算
     *
     * @return 接收速度（字节/毫秒）
     */
    fun receiveSpeed(): Int {
        // Bytes per ms since the PIECE header. For example, 30000 bytes after 60 ms give 500.
        if (lastPieceTime == 0L) return 0 // 如果最后一次接收到的Piece时间为0，返回0
        val time = (System.currentTimeMillis() - lastPieceTime).toInt()
        if (time == 0) return 0 // 如果时间间隔为0，返回0
        return receivedBytes / time // 返回接收速度
    }

    fun chokeIfSlow(force: Boolean) {
        // An unforced call within 1500 ms of the last request does nothing. Otherwise it counts a
        // miss, and the peer is choked when the count reaches exactly 5. A lastRequestTime of 0
        // makes the duration the current time, so it always counts.
        val duration = System.currentTimeMillis() - lastRequestTime
        if (!force && duration < 1500) {
            Logger.i("duration $duration no need choke")
            return
        }
        missCount++
        if (missCount == 5) {
            Logger.w("Choke peer $remotePeerId")
            choked = true
        }
    }

    /**
     * 发送数据
     *
     * @param data 要发送的数据
     * @return 是否发送成功
     */
    fun sendData(data: ByteBuffer): Boolean {
        // Queues the buffer and starts a write chain only when none is running; when disconnected
        // the buffer is dropped and false returned.
        if (this.peerChannel.isConnected) {
            sendBufferQueue.offer(data)
            if (!isSending) {
                sendDataSync()
            }
            return true
        } else {
            Logger.w("peerChannel $name not connected")
            return false
        }
    }

    /**
     * 对象的字符串表示
     *
     * @return 字符串表示
     */
    override fun toString(): String {
        // Reports the remote id, current receive weight and platform.
        return "peerId $remotePeerId weight $receiveWeight platform $platform"
    }

    /**
     * 比较权重
     *
     * @param other 另一个数据通道对象
     * @return 比较结果
     */
    override fun compareTo(other: DataChannel): Int {
        // Orders by receiveWeight descending, so sorting puts the fastest peer first. A zero
        // weight means no measurement yet and sorts before any measured weight; two zero weights
        // are equal.
        if (other.receiveWeight == 0) return if (receiveWeight == 0) 0 else 1
        if (receiveWeight == 0) return -1

        // The subtraction gives descending order. With weights 800 and 300, 800 compared with 300
        // yields 300 - 800 = -500, so 800 sorts first.
        return other.receiveWeight - receiveWeight // 返回权重差
    }
}
