/*
 * Streams classroom PCM audio over WebSockets to a cloud speech-recognition task and turns its
 * growing results into TranscriptEvent objects. transcribe groups chunks by session and channel
 * and gives each pair a ChannelSession. Each ChannelSession owns one current ProviderSegment: one
 * socket and one remote task, replaced when a byte or time budget runs out. A ProviderSegment
 * sends run-task on open and waits for task-started before audio flows; on finish it sends
 * finish-task and waits for task-finished. Result events are split into sentence pieces, and
 * complete sentences that were already published are skipped. Failures become
 * IllegalStateException with short Chinese messages, and transient connect failures to the hosted
 * gateway are retried.
 */
package cn.norlator.student;

import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.TranscriptEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// 百炼实时语音识别的 WebSocket 客户端。
///
/// - 它只接受 16 kHz PCM16 音频；
/// - 每个课堂 session/channel 使用独立的云端任务；
/// - 连接失败时抛出简短的中文诊断。
final class DashscopeRealtimeAsrClient {
	/**
	 * Longest time a new ProviderSegment waits for the task-started event before it aborts its
	 * socket and fails.
	 */
	static final Duration STARTUP_TIMEOUT = Duration.ofSeconds(25);
	static final String MODEL = "qwen-audio-3.0-asr-flash-streaming";
	/**
	 * 16,000 samples per second at two bytes per sample; used both to pace live uploads and to
	 * advance the audio cursor in milliseconds.
	 */
	static final long PCM_BYTES_PER_SECOND = 32_000L;
	static final long DEFAULT_SEGMENT_BYTES = 7_100L * PCM_BYTES_PER_SECOND; // 约 7100 秒的 PCM。
	/**
	 * Age limit for one connection, counted from openedNanoTime; shouldRotate checks this and the
	 * byte budget, and whichever is reached first triggers rotation.
	 */
	static final Duration DEFAULT_SEGMENT_DURATION = Duration.ofSeconds(7_100);

	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
	private final ObjectMapper json = new ObjectMapper();
	private final URI websocketEndpoint;
	private final String bearer;
	/**
	 * True selects the session-token path: openSocket adds the classroom headers and
	 * connectChannel allows three attempts; the API-key constructor sets false, which gives a
	 * single attempt.
	 */
	private final boolean hostedGateway;
	private final String requestSource;
	private final String speechLanguage;
	/**
	 * Non-null only in the test constructors; openSocket then skips the real handshake and pace
	 * sends without waiting.
	 */
	private final SocketConnector testConnector;
	private final long segmentBytes;
	private final Duration segmentDuration;

	/**
	 * Builds the wss endpoint before checking the key, so an invalid URL is reported even when the
	 * key is also invalid; keys shorter than eight characters are rejected.
	 */
	DashscopeRealtimeAsrClient(final URI compatibleEndpoint, final char[] apiKey) {
		this.websocketEndpoint = websocketEndpoint(compatibleEndpoint);
		if (apiKey == null || apiKey.length < 8) {
			throw new IllegalArgumentException("百炼 API Key 无效");
		}
		this.bearer = new String(apiKey);
		this.hostedGateway = false;
		this.requestSource = "live_class";
		this.speechLanguage = "english";
		this.testConnector = null;
		this.segmentBytes = DEFAULT_SEGMENT_BYTES;
		this.segmentDuration = DEFAULT_SEGMENT_DURATION;
	}

	/**
	 * Gateway constructors chain down to the four-argument form, with live_class and english as
	 * defaults.
	 */
	DashscopeRealtimeAsrClient(final CommercialServiceConfig config, final char[] session) {
		this(config, session, "live_class");
	}

	DashscopeRealtimeAsrClient(
			final CommercialServiceConfig config,
			final char[] session,
			final String requestSource) {
		this(config, session, requestSource, "english");
	}

	DashscopeRealtimeAsrClient(
			final CommercialServiceConfig config,
			final char[] session,
			final String requestSource,
			final String speechLanguage) {
		// Called before the request source and language are validated.
		config.requireEnabled();
		this.websocketEndpoint = config.speechEndpoint();
		this.bearer = new String(session);
		this.hostedGateway = true;
		this.requestSource = validRequestSource(requestSource);
		this.speechLanguage = validSpeechLanguage(speechLanguage);
		this.testConnector = null;
		this.segmentBytes = DEFAULT_SEGMENT_BYTES;
		this.segmentDuration = DEFAULT_SEGMENT_DURATION;
	}

	/**
	 * Test constructors use a fixed endpoint and bearer with hostedGateway true, so connect
	 * retries apply; this form sets a one-day time budget, which leaves the byte budget as the
	 * usual rotation trigger.
	 */
	DashscopeRealtimeAsrClient(final SocketConnector connector, final long segmentBytes) {
		this(connector, segmentBytes, Duration.ofDays(1));
	}

	DashscopeRealtimeAsrClient(
			final SocketConnector connector,
			final long segmentBytes,
			final Duration segmentDuration) {
		this.websocketEndpoint = URI.create("wss://test.invalid/speech");
		this.bearer = "test-session";
		this.hostedGateway = true;
		this.requestSource = "live_class";
		this.speechLanguage = "english";
		this.testConnector = Objects.requireNonNull(connector, "connector");
		if (segmentBytes <= 0) {
			throw new IllegalArgumentException("轮换音频预算必须为正数");
		}
		this.segmentBytes = segmentBytes;
		if (segmentDuration == null || segmentDuration.isZero() || segmentDuration.isNegative()) {
			throw new IllegalArgumentException("轮换连接时长必须为正数");
		}
		this.segmentDuration = segmentDuration;
	}

	/**
	 * Null maps to an empty string, which reaches the default branch and throws; a matching value
	 * is returned unchanged. Of these values, pace limits only live_class.
	 */
	static String validRequestSource(final String value) {
		return switch (value == null ? "" : value) {
			case "live_class", "uploaded_audio", "uploaded_video" -> value;
			default -> throw new IllegalArgumentException("云端转写来源无效");
		};
	}

	/**
	 * Same whitelist rule; the accepted value is sent as the X-Speech-Language header on the
	 * hosted gateway.
	 */
	static String validSpeechLanguage(final String value) {
		return switch (value == null ? "" : value) {
			case "english", "auto" -> value;
			default -> throw new IllegalArgumentException("云端转写语言模式无效");
		};
	}

	/**
	 * The returned socket must get the listener's run-task through and deliver a task-started text
	 * event within STARTUP_TIMEOUT, or ProviderSegment construction fails.
	 */
	interface SocketConnector {
		WebSocket connect(
				WebSocket.Listener listener,
				String classroomSessionId,
				String channelId) throws Exception;
	}

	/**
	 * Character offsets refer to the stripped text; complete is false only for a trailing piece
	 * without end punctuation when the caller passed finalText false.
	 */
	record DisplaySegment(
			String text,
			boolean complete,
			int startCharacter,
			int endCharacter) {
	}

	/// 将一条累积字幕显示为稳定短句，并保留它在本次云端返回文本中的原始位置。
	///
	/// 只按句末标点切分，不改写云端词语。
	static List<DisplaySegment> displaySegments(final String text, final boolean finalText) {
		// Example: "Hello there. How are" with finalText false gives ("Hello there.", true, 0, 12)
		// and then the tail ("How are", false, 13, 20).
		final String value = text == null ? "" : text.strip();
		if (value.isBlank()) {
			return List.of();
		}
		final ArrayList<DisplaySegment> result = new ArrayList<>();
		// Matches one or more end marks, optionally followed by closing quotes or brackets, and
		// only where whitespace or the end follows; so "3.14" is not split.
		final Matcher boundary = Pattern
				.compile("[.!?。！？]+[\"'”’）)\\]]*(?=\\s|$)")
				.matcher(value);
		int start = 0;
		while (boundary.find()) {
			final int end = boundary.end();
			final String sentence = value.substring(start, end).strip();
			if (!sentence.isBlank()) {
				result.add(new DisplaySegment(sentence, true, start, end));
			}
			start = end;
			// Skips whitespace so the next segment's startCharacter points at its first visible
			// character.
			while (start < value.length() && Character.isWhitespace(value.charAt(start))) {
				start++;
			}
		}
		if (start < value.length()) {
			final String tail = value.substring(start).strip();
			if (!tail.isBlank()) {
				result.add(new DisplaySegment(tail, finalText, start, value.length()));
			}
		}
		return List.copyOf(result);
	}

	void transcribe(
			final Iterator<AudioChunk> chunks,
			final Duration timeout,
			final Consumer<TranscriptEvent> receiver) throws Exception {
		// Overload with a no-op ready callback.
		transcribe(chunks, timeout, receiver, () -> { });
	}

	/// `channelReady` runs once per channel, after the remote task acknowledges
	/// startup and before the first capture frame of that channel is uploaded.
	void transcribe(
			final Iterator<AudioChunk> chunks,
			final Duration timeout,
			final Consumer<TranscriptEvent> receiver,
			final Runnable channelReady) throws Exception {
		if (chunks == null || receiver == null) {
			throw new IllegalArgumentException("云端转写音频流不能为空");
		}
		if (channelReady == null) {
			throw new IllegalArgumentException("云端转写启动回调不能为空");
		}
		// A single deadline covers the whole call, including upload time, but it is checked only
		// in the finishing loop below.
		final long deadline = System.nanoTime() + timeout.toNanos();
		// Insertion order keeps channels in first-seen order, so they are finished in that order.
		final Map<String, ChannelSession> channels = new LinkedHashMap<>();
		try {
			while (chunks.hasNext()) {
				final AudioChunk chunk = chunks.next();
				validate(chunk);
				// The newline separator keeps a session/channel pair from matching a different
				// split of the same characters.
				final String key = chunk.getSessionId() + "\n" + chunk.getChannelId();
				ChannelSession channel = channels.get(key);
				if (channel == null) {
					// An end-of-stream marker for a channel that never sent audio is dropped
					// without opening a connection.
					if (chunk.getEndOfStream()) {
						continue;
					}
					channel = connectChannel(chunk, receiver);
					channels.put(key, channel);
					// Runs only after the ChannelSession constructor returns, which happens only
					// after task-started, and before this chunk's audio is sent.
					channelReady.run();
				}
				if (chunk.getEndOfStream()) {
					channel.markEnded();
				} else {
					channel.accept(chunk);
				}
				// Listener-thread failures are raised here after each chunk, so a failed task
				// stops the upload at the next chunk.
				channel.throwIfFailed();
			}
			// Each channel gets whatever time is left: with a 60 s timeout and 50 s spent
			// uploading, the first finish waits up to 10 s and the next gets the remainder.
			for (final ChannelSession channel : channels.values()) {
				final long remaining = deadline - System.nanoTime();
				if (remaining <= 0) {
					throw new IllegalStateException("云端实时转写超时");
				}
				channel.finish(Duration.ofNanos(remaining));
			}
		} finally {
			// Runs on success as well as failure, so every socket is aborted even after a normal
			// close was sent.
			channels.values().forEach(ChannelSession::closeNow);
		}
	}

	private ChannelSession connectChannel(final AudioChunk first, final Consumer<TranscriptEvent> receiver) throws Exception {
		// Retry schedule: a transient failure on attempt 1 sleeps 250 ms, on attempt 2 sleeps 750
		// ms, and attempt 3 throws; a non-transient failure throws at once.
		final int attempts = hostedGateway ? 3 : 1;
		Exception last = null;
		for (int attempt = 1; attempt <= attempts; attempt++) {
			try {
				return new ChannelSession(first, receiver);
			} catch (final Exception failure) {
				last = failure;
				if (attempt == attempts || !transientConnectionFailure(failure)) {
					throw classifiedFailure(failure);
				}
				try {
					Thread.sleep(attempt == 1 ? 250L : 750L);
				} catch (final InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("云端实时转写连接已取消", interrupted);
				}
			}
		}
		throw classifiedFailure(last);
	}

	/**
	 * Maps handshake HTTP status to user text; any status not listed gets the generic retry
	 * message.
	 */
	static String handshakeFailureMessage(final int status) {
		return switch (status) {
			case 401 -> "登录已失效，请在“账号与服务”中重新登录。";
			case 402 -> "当前云端课堂额度已用完；本地资料仍可正常使用。";
			case 403 -> "当前账号没有实时课堂权限，请检查服务有效期。";
			case 429 -> "实时课堂请求较频繁，请稍后再试。";
			case 503 -> "实时转写服务暂时不可用，请稍后再试。";
			default -> "实时转写服务暂时无法连接，请稍后再试。";
		};
	}

	private static IllegalStateException classifiedFailure(final Exception failure) {
		// Order of precedence: provider task message, handshake status, network or timeout class,
		// an existing IllegalStateException that has a message, then the generic text.
		final Throwable cause = rootCause(failure);
		// 云端任务返回的失败原因优先于握手和网络分类，保留真实原因。
		if (cause instanceof ProviderTaskException provider) {
			return new IllegalStateException(provider.getMessage(), failure);
		}
		if (cause instanceof WebSocketHandshakeException webSocketHandshakeException) {
			return new IllegalStateException(
					handshakeFailureMessage(webSocketHandshakeException.getResponse().statusCode()),
					failure);
		}
		if (cause instanceof IOException || cause instanceof ConnectException
				|| cause instanceof HttpTimeoutException || cause instanceof TimeoutException) {
			return new IllegalStateException("网络连接不稳定，实时转写没有启动；请检查网络后重试。", failure);
		}
		// An already classified failure passes through unchanged, so wrapping it twice keeps its
		// message.
		if (failure instanceof IllegalStateException state
				&& state.getMessage() != null && !state.getMessage().isBlank()) {
			return state;
		}
		return new IllegalStateException("实时转写服务暂时无法连接，请稍后再试。", failure);
	}

	/**
	 * Only 429 and the 5xx gateway statuses, plus I/O or timeout roots, count as transient; 401,
	 * 402 and 403 are never retried.
	 */
	private static boolean transientConnectionFailure(final Throwable failure) {
		final Throwable cause = rootCause(failure);
		if (cause instanceof WebSocketHandshakeException handshake) {
			final int status = handshake.getResponse().statusCode();
			return status == 429 || status == 500 || status == 502 || status == 503 || status == 504;
		}
		return cause instanceof IOException || cause instanceof ConnectException
				|| cause instanceof HttpTimeoutException || cause instanceof TimeoutException;
	}

	private static Throwable rootCause(final Throwable failure) {
		Throwable current = failure;
		// The self-reference check stops the walk on an exception that names itself as cause.
		while (current.getCause() != null && current.getCause() != current) {
			current = current.getCause();
		}
		return current;
	}

	/**
	 * Keeps only the authority (host and optional port) of the HTTPS URL and replaces its whole
	 * path with the inference path.
	 */
	static URI websocketEndpoint(final URI compatibleEndpoint) {
		if (compatibleEndpoint == null || !"https".equalsIgnoreCase(compatibleEndpoint.getScheme())
				|| compatibleEndpoint.getHost() == null) {
			throw new IllegalArgumentException("百炼地址必须使用 HTTPS");
		}
		return URI.create("wss://" + compatibleEndpoint.getAuthority() + "/api-ws/v1/inference");
	}

	private static void validate(final AudioChunk chunk) {
		if (chunk.getSessionId().isBlank() || chunk.getChannelId().isBlank()) {
			throw new IllegalArgumentException("云端转写音频缺少课堂标识");
		}
		// End-of-stream chunks skip the sample-rate check but still need an even byte count.
		if (!chunk.getEndOfStream() && chunk.getSampleRateHz() != 16_000) {
			throw new IllegalArgumentException("云端转写需要 16 kHz PCM");
		}
		// An odd byte count cannot hold whole 16-bit samples.
		if ((chunk.getPcmS16Le().size() & 1) != 0) {
			throw new IllegalArgumentException("PCM16 音频字节数无效");
		}
	}

	/**
	 * Holds per-channel state that outlives rotations, so sequence numbering continues across
	 * connections.
	 */
	private final class ChannelSession {
		private final String sessionId;
		private final String channelId;
		private final Consumer<TranscriptEvent> receiver;
		/**
		 * Advances only on final events, so an interim event carries the number its sentence will
		 * get when it completes.
		 */
		private long sequence;
		private boolean ended;
		// 本轮累计字幕中已经发布过的完整短句，后续返回时跳过它们。
		private final List<String> committedTurnSentences = new ArrayList<>();
		private ProviderSegment segment;

		ChannelSession(final AudioChunk first, final Consumer<TranscriptEvent> receiver) throws Exception {
			this.sessionId = first.getSessionId();
			this.channelId = first.getChannelId();
			this.receiver = receiver;
			this.segment = new ProviderSegment(first);
		}

		/**
		 * Empty chunks are ignored and never trigger rotation.
		 */
		void accept(final AudioChunk chunk) throws Exception {
			if (ended) {
				throw new IllegalStateException("云端转写结束后仍收到音频");
			}
			final int bytes = chunk.getPcmS16Le().size();
			if (bytes == 0) {
				return;
			}
			// 超出单条连接的字节或时长预算时，先切换到新连接再发送本块。
			if (segment.audioBytes() > 0 && segment.shouldRotate(bytes)) {
				rotate(chunk);
			}
			segment.accept(chunk);
		}

		/**
		 * Opens the replacement first, then drains the old task, then switches; if the replacement
		 * fails, the old segment stays current, and if draining fails, the replacement is aborted.
		 */
		private void rotate(final AudioChunk next) throws Exception {
			final ProviderSegment previous = segment;
			final ProviderSegment replacement;
			try {
				replacement = new ProviderSegment(next);
			} catch (final Exception failure) {
				throw new IllegalStateException("云端实时转写轮换连接未能启动；录音仍保存在本地", failure);
			}
			try {
				// Fixed 20 s wait for the old task, independent of the transcribe timeout.
				previous.finish(Duration.ofSeconds(20));
			} catch (final Exception failure) {
				replacement.closeNow();
				throw new IllegalStateException("云端实时转写旧连接未能安全结束；已停止该路轮换以避免重复发送", failure);
			}
			segment = replacement;
			// 新连接从空的本轮短句列表开始。
			committedTurnSentences.clear();
		}

		/**
		 * Only blocks further audio; the remote task is finished later by transcribe's final loop.
		 */
		void markEnded() { ended = true; }

		void finish(final Duration timeout) throws Exception {
			segment.finish(timeout);
		}

		void throwIfFailed() {
			segment.throwIfFailed();
		}

		void closeNow() {
			if (segment != null) {
				segment.closeNow();
			}
		}

		private void publishSentence(
				final JsonNode sentence,
				final long originUnixMs,
				final long audioCursorMs) {
			// Called from onText, so the receiver runs on the socket's listener thread; begin_time
			// defaults to 0, and a missing end_time falls back to the audio cursor.
			final String text = sentence.path("text").asText("").strip();
			if (text.isBlank()) {
				return;
			}
			final boolean complete = sentence.path("sentence_end").asBoolean(false);
			final long start = Math.max(0, sentence.path("begin_time").asLong(0));
			final long end = sentence.path("end_time").isNumber()
					? Math.max(start, sentence.path("end_time").asLong())
					: Math.max(start, audioCursorMs);
			final String languageCode = safeLanguageCode(sentence.path("language_code").asText(""));
			final List<DisplaySegment> segments = DashscopeRealtimeAsrClient.displaySegments(text, complete);
			// Skipping is by position, not by text: after "Hi. How" published "Hi.", a later "Hi.
			// How are you?" skips "Hi." and publishes "How are you?".
			int completedIndex = 0;
			// 已发布过的完整短句跳过；只发布新增的完整短句和最后一个未完成短句。
			for (final DisplaySegment display : segments) {
				if (!display.complete()) {
					continue;
				}
				if (completedIndex < committedTurnSentences.size()) {
					completedIndex++;
					continue;
				}
				publishSegment(display, text.length(), start, end, true, languageCode, originUnixMs);
				committedTurnSentences.add(display.text());
				completedIndex++;
			}
			// displaySegments yields at most one incomplete piece, the tail, so the last
			// incomplete piece is the only interim event sent.
			segments.stream()
					.filter(pending -> !pending.complete())
					.reduce((before, value) -> value)
					.ifPresent(pending -> publishSegment(
							pending,
							text.length(),
							start,
							end,
							false,
							languageCode,
							originUnixMs));
			// Once the cloud marks the sentence as ended, the next result starts a new turn with
			// no skipped sentences.
			if (complete) {
				committedTurnSentences.clear();
			}
		}

		private void publishSegment(
				final DisplaySegment display,
				final int totalCharacters,
				final long turnStart,
				final long turnEnd,
				final boolean finalText,
				final String languageCode,
				final long originUnixMs) {
			// 云端返回的不是字级时间戳；按字符位置在本轮时间内线性分摊。
			final long duration = Math.max(0L, turnEnd - turnStart);
			final long segmentStart = turnStart
					+ duration * display.startCharacter() / Math.max(1, totalCharacters);
			final long segmentEnd = turnStart
					+ duration * display.endCharacter() / Math.max(1, totalCharacters);
			// Offsets are turned into wall-clock times by adding originUnixMs; confidence and
			// speaker label are fixed.
			final TranscriptEvent.Builder event = TranscriptEvent.newBuilder()
					.setSessionId(sessionId)
					.setChannelId(channelId)
					.setSequence(sequence)
					.setText(display.text())
					.setIsFinal(finalText)
					.setStartedUnixMs(originUnixMs + segmentStart)
					.setEndedUnixMs(originUnixMs + Math.max(segmentStart, segmentEnd))
					.setConfidence(1.0f)
					.setSpeakerLabel("云端转写");
			if (!languageCode.isBlank()) {
				event.setLanguageCode(languageCode);
			}
			receiver.accept(event.build());
			// 未完成的短句沿用当前序号，只有完成的短句才让序号前进。
			if (finalText) {
				sequence += 1;
			}
		}

		/**
		 * One socket and one remote task; listener callbacks complete the started and finished
		 * futures, and the first failure is stored for the caller's thread.
		 */
		private final class ProviderSegment implements WebSocket.Listener {
			/**
			 * A UUID without hyphens, shared by run-task and finish-task.
			 */
			private final String taskId = UUID.randomUUID().toString().replace("-", "");
			private final CompletableFuture<Void> started = new CompletableFuture<>();
			private final CompletableFuture<Void> finished = new CompletableFuture<>();
			/**
			 * Collects partial text frames until the frame marked last arrives.
			 */
			private final StringBuilder fragmented = new StringBuilder();
			private final long originUnixMs;
			private final long openedNanoTime;
			private long streamReadyNanoTime;
			private WebSocket socket;
			private Throwable failure;
			private long audioBytes;
			private long audioCursorMs;

			ProviderSegment(final AudioChunk first) throws Exception {
				// Result times are offsets from this segment's origin: the capture time of its
				// first chunk, or the current time if that is not positive.
				this.originUnixMs = first.getCapturedUnixMs() > 0
						? first.getCapturedUnixMs()
						: System.currentTimeMillis();
				this.openedNanoTime = System.nanoTime();
				this.socket = openSocket(this, sessionId, channelId);
				try {
					// openSocket returns after the handshake; this blocks until the task-started
					// event, and any failure aborts the socket.
					started.get(STARTUP_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
				} catch (final Exception startupFailure) {
					closeNow();
					throw new IllegalStateException("云端实时转写没有启动", startupFailure);
				}
				// The pacing baseline starts after the acknowledgement, so handshake time gives no
				// head start.
				this.streamReadyNanoTime = System.nanoTime();
			}

			long audioBytes() { return audioBytes; }

			boolean shouldRotate(final int nextBytes) {
				// Rotates when the next chunk would push the bytes over budget, or when the
				// connection's age reaches the duration.
				return audioBytes + nextBytes > segmentBytes
						|| System.nanoTime() - openedNanoTime >= segmentDuration.toNanos();
			}

			void accept(final AudioChunk chunk) {
				final ByteBuffer pcm = chunk.getPcmS16Le().asReadOnlyByteBuffer();
				final int bytes = pcm.remaining();
				pace(bytes);
				// Waiting for each send means chunks go out strictly one after another.
				socket.sendBinary(pcm, true).join();
				audioBytes += bytes;
				// 3200 bytes add 100 ms; a tiny chunk still adds 1 ms.
				audioCursorMs += Math.max(1L, bytes * 1000L / PCM_BYTES_PER_SECOND);
			}

			private void pace(final int nextBytes) {
				// 测试连接器和非直播来源不限速；直播课堂按 PCM 实时速率发送。
				if (testConnector != null || !"live_class".equals(requestSource)) {
					return;
				}
				final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - streamReadyNanoTime);
				final long waitMillis = pacingDelayMillis(audioBytes, nextBytes, elapsedMillis);
				if (waitMillis <= 0) {
					return;
				}
				try {
					Thread.sleep(waitMillis);
				} catch (final InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("云端实时转写轮换等待被中断", interrupted);
				}
			}

			void finish(final Duration timeout) throws Exception {
				// Sends finish-task, waits for task-finished, checks for a recorded failure, then
				// closes normally within 2 s.
				final ObjectNode finish = json.createObjectNode();
				final ObjectNode header = finish.putObject("header");
				header.put("action", "finish-task");
				header.put("task_id", taskId);
				header.put("streaming", "duplex");
				finish.putObject("payload").putObject("input");
				socket.sendText(finish.toString(), true).join();
				try {
					finished.get(Math.max(1, timeout.toMillis()), TimeUnit.MILLISECONDS);
				} catch (final Exception finishFailure) {
					// If a failure was recorded, it is reported instead of the timeout.
					throwIfFailed();
					throw new IllegalStateException("云端实时转写结束超时", finishFailure);
				}
				throwIfFailed();
				socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").orTimeout(2, TimeUnit.SECONDS).join();
			}

			/**
			 * Synchronized with fail, because the failure field is written on the listener thread.
			 */
			synchronized void throwIfFailed() {
				if (failure != null) {
					throw new IllegalStateException("云端实时转写失败", failure);
				}
			}

			@Override
			public void onOpen(final WebSocket webSocket) {
				// Asks for one message at a time; onText requests the next one after each frame.
				webSocket.request(1);
				final ObjectNode run = json.createObjectNode();
				final ObjectNode header = run.putObject("header");
				header.put("action", "run-task");
				header.put("task_id", taskId);
				header.put("streaming", "duplex");
				final ObjectNode payload = run.putObject("payload");
				payload.put("task_group", "audio");
				payload.put("task", "asr");
				payload.put("function", "recognition");
				payload.put("model", MODEL);
				final ObjectNode parameters = payload.putObject("parameters");
				parameters.put("sample_rate", 16_000);
				parameters.put("format", "pcm");
				payload.putObject("input");
				// The send is not awaited; startup completion depends only on the task-started
				// event.
				webSocket.sendText(run.toString(), true);
			}

			@Override
			public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
				fragmented.append(data);
				if (last) {
					final String raw = fragmented.toString();
					fragmented.setLength(0);
					handleEvent(raw);
				}
				webSocket.request(1);
				return CompletableFuture.completedFuture(null);
			}

			private void handleEvent(final String raw) {
				try {
					final JsonNode event = json.readTree(raw);
					// A missing header gives an empty event name, which falls into the ignored
					// branch.
					final String kind = event.path("header").path("event").asText();
					switch (kind) {
						case "task-started" -> started.complete(null);
						case "result-generated" -> publishSentence(
								event.path("payload").path("output").path("sentence"),
								originUnixMs,
								audioCursorMs);
						case "task-finished" -> finished.complete(null);
						// The provider text is cleaned first and wrapped in ProviderTaskException,
						// so classifiedFailure shows it to the user.
						case "task-failed" -> fail(new ProviderTaskException(safeProviderMessage(event.path("header")
								.path("error_message").asText("云端转写任务失败"))));
						default -> {
							// 忽略其他事件。
						}
					}
				} catch (final Exception parseFailure) {
					// Bad JSON, and exceptions thrown by the receiver inside publishSentence, both
					// fail this segment.
					fail(parseFailure);
				}
			}

			/**
			 * Keeps the first problem only; completing futures that already finished normally has
			 * no effect.
			 */
			private synchronized void fail(final Throwable problem) {
				if (failure == null) {
					failure = problem;
				}
				started.completeExceptionally(problem);
				finished.completeExceptionally(problem);
			}

			@Override
			public void onError(final WebSocket webSocket, final Throwable error) {
				fail(error);
			}

			@Override
			public CompletionStage<?> onClose(final WebSocket webSocket, final int statusCode, final String reason) {
				// A close before task-finished counts as failure; a close after finishing is
				// normal.
				if (!finished.isDone() && failure == null) {
					fail(new IllegalStateException("云端转写连接提前关闭：" + statusCode + " " + reason));
				}
				return CompletableFuture.completedFuture(null);
			}

			void closeNow() {
				if (socket != null) {
					// Abort drops the connection without a close handshake.
					socket.abort();
				}
			}
		}
	}

	private WebSocket openSocket(
			final WebSocket.Listener listener,
			final String classroomSessionId,
			final String channelId) throws Exception {
		// The test connector replaces the real handshake along with all headers.
		if (testConnector != null) {
			return testConnector.connect(listener, classroomSessionId, channelId);
		}
		final var builder = http.newWebSocketBuilder()
				.connectTimeout(Duration.ofSeconds(6))
				.header("Authorization", "Bearer " + bearer);
		// Session, channel, source and language travel as headers only on the hosted gateway.
		if (hostedGateway) {
			builder.header("X-Classroom-Session", classroomSessionId)
					.header("X-Audio-Channel", channelId)
					.header("X-Request-Source", requestSource)
					.header("X-Speech-Language", speechLanguage);
		}
		try {
			return builder
					.header("User-Agent", "NorlaTor-Candidate")
					.buildAsync(websocketEndpoint, listener)
					.get(8, TimeUnit.SECONDS);
		} catch (final Exception failure) {
			// 握手失败按状态码归类，其余按网络或超时归类。
			throw classifiedFailure(failure);
		}
	}

	/// 按已发送和待发送的 PCM 字节计算还需等待的毫秒数，允许比实时最多提前 4 秒。
	static long pacingDelayMillis(
			final long sentPcmBytes,
			final int nextPcmBytes,
			final long elapsedMillis) {
		// Example: 160,000 bytes sent and 3,200 more to send is 5,100 ms of audio; with 1,000 ms
		// elapsed, the wait is 100 ms.
		final long audioMillis = (sentPcmBytes + nextPcmBytes)
				* 1000L / DashscopeRealtimeAsrClient.PCM_BYTES_PER_SECOND;
		return Math.max(0L, audioMillis - Math.max(0L, elapsedMillis) - 4_000L);
	}

	static String safeLanguageCode(final String value) {
		// "en_US" becomes "en-US" and is kept; a word like "english" fails the pattern and yields
		// an empty code, so no language is set on the event.
		final String normalized = value == null ? "" : value.strip().replace('_', '-');
		return normalized.matches("[A-Za-z]{2,3}(?:-[A-Za-z]{2,8})?") ? normalized : "";
	}

	private static String safeProviderMessage(final String value) {
		final String cleaned = value == null
				? ""
				: value.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", " ")
						.replaceAll("[\\r\\n\\t]+", " ")
						.strip();
		if (cleaned.isBlank()) {
			return "云端转写任务失败，请稍后重试。";
		}
		return cleaned.length() <= 300 ? cleaned : cleaned.substring(0, 300);
	}

	/**
	 * A separate type lets classifiedFailure keep the provider's message ahead of other
	 * categories.
	 */
	private static final class ProviderTaskException extends IllegalStateException {
		private ProviderTaskException(final String message) {
			super(message);
		}
	}
}
