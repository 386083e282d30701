package glass.relay.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.LocaleList
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.AudioContainer
import glass.relay.bridge.voice.HandsetSpeaker
import glass.relay.bridge.voice.HandsetVoice
import glass.relay.bridge.voice.Wav
import glass.relay.bridge.wake.SpeechCue
import java.io.File
import java.util.Locale

/**
 * Makes this phone speak: provider audio, the phone's own text-to-speech and the cue sound before speech,
 * optionally routed to the built-in loudspeaker, while holding transient audio focus for the conversation.
 */
class PhoneSpeech(
	private val context: Context,
	private val main: Handler,
	/** Whether spoken lines should prefer the built-in loudspeaker; read live on every line. */
	private val onSpeaker: () -> Boolean = { false },
) : HandsetSpeaker.Engine {

	/** Called on the main thread when the held audio focus is lost for a while to another app. */
	var onFocusLost: (() -> Unit)? = null

	private val audio = context.getSystemService(AudioManager::class.java)
	private val attributes = AudioAttributes.Builder()
		.setUsage(AudioAttributes.USAGE_ASSISTANT)
		.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
		.build()

	private var tts: TextToSpeech? = null
	private var ttsReady: Boolean? = null
	private val waiting = mutableListOf<() -> Unit>()
	private val ends = HashMap<String, () -> Unit>()
	private val picked = HashMap<String, Voice?>()
	/** Utterances being rendered into a file for the loudspeaker: the file and the line's done callback,
	 *  played once the engine reports the render finished. */
	private val filed = HashMap<String, Pair<File, () -> Unit>>()
	/** For the same utterances: speaks the line directly if the rendered file fails or cannot be played. */
	private val unfiled = HashMap<String, () -> Unit>()
	private var utterances = 0
	private var focus: AudioFocusRequest? = null
	private var player: MediaPlayer? = null
	private var spoken: AudioTrack? = null
	private var spokenEnd: Runnable? = null
	private var cue: AudioTrack? = null
	private var cueEnd: Runnable? = null

	override fun say(text: String, language: String?, done: () -> Unit): Boolean {
		when (ttsReady) {
			// The engine failed to start: false means nothing is said and done is not called.
			false -> return false
			null -> {
				start()
				// The engine may still fail to start, so the queued action checks again once the
				// start is known.
				waiting += {
					if (ttsReady == true) speakNow(text, language, done) else done()
				}
			}
			true -> speakNow(text, language, done)
		}
		return true
	}

	/** Plays the standard cue sound on the phone, calling [done] once its length has passed.
	 *  Returns false, without calling [done], when the sound cannot be loaded or started. */
	override fun playCue(done: () -> Unit): Boolean {
		val pcm = SpeechCue.pcm16(SpeechCue.STANDARD, CUE_RATE)
		val track = try {
			AudioTrack.Builder()
				.setAudioAttributes(attributes)
				.setAudioFormat(
					AudioFormat.Builder()
						.setSampleRate(CUE_RATE)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
						.build(),
				)
				.setTransferMode(AudioTrack.MODE_STATIC)
				.setBufferSizeInBytes(pcm.size * 2)
				.build()
		} catch (e: Exception) {
			Diag.w(TAG, "RelayVoice: the sound before speech would not load: ${e.javaClass.simpleName}")
			return false
		}
		try {
			loudspeaker()?.let { track.setPreferredDevice(it) }
			track.write(pcm, 0, pcm.size)
			track.play()
			cue = track
			// A static track reports no end here, so the end is timed from the cue's length.
			// silence() cancels it through cueEnd.
			val end = Runnable {
				cueEnd = null
				// A later cue may already have replaced this one, so only the track being played
				// is cleared.
				if (cue === track) cue = null
				track.release()
				done()
			}
			cueEnd = end
			main.postDelayed(end, SpeechCue.totalMs())
			return true
		} catch (e: Exception) {
			track.release()
			return false
		}
	}

	override fun playAudio(audio: ByteArray, done: () -> Unit): Boolean {
		// The bytes are written to the cache and played with MediaPlayer; an unrecognised container is tried as mp3.
		val ext = AudioContainer.extension(audio) ?: "mp3"
		val dir = File(context.cacheDir, "speak").apply { mkdirs() }
		// Each line overwrites the previous file of the same container.
		val file = File(dir, "line.$ext")
		val mp = MediaPlayer()
		try {
			file.writeBytes(audio)
			mp.setAudioAttributes(attributes)
			// MediaPlayer.setPreferredDevice exists only from API 28.
			if (Build.VERSION.SDK_INT >= 28) loudspeaker()?.let { mp.setPreferredDevice(it) }
			mp.setDataSource(file.path)
			var finished = false
			// MediaPlayer can report both an error and a completion, so the flag keeps done to a
			// single call.
			val finish = { if (!finished) {
				finished = true
				if (player === mp) player = null
				mp.release()
				done()
			} }
			mp.setOnCompletionListener { finish() }
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			mp.setOnErrorListener { _, _, _ -> finish(); true }
			mp.prepare()
			mp.start()
			player = mp
			return true
		} catch (e: Exception) {
			Diag.w(TAG, "RelayVoice: a spoken line would not play here, saying its words: ${e.javaClass.simpleName}")
			mp.release()
			return false
		}
	}

	override fun silence() {
		tts?.stop()
		// Pending done callbacks are dropped, not called. The stop above posts its own ended()
		// later, which then finds nothing to run or fall back to.
		ends.clear()
		filed.clear()
		unfiled.clear()
		waiting.clear()
		spokenEnd?.let { main.removeCallbacks(it) }
		spokenEnd = null
		spoken?.let { s -> try { s.stop() } catch (_: IllegalStateException) {}; s.release() }
		spoken = null
		player?.let { p -> try { p.stop() } catch (_: IllegalStateException) {}; p.release() }
		player = null
		cueEnd?.let { main.removeCallbacks(it) }
		cueEnd = null
		cue?.let { t -> try { t.stop() } catch (_: IllegalStateException) {}; t.release() }
		cue = null
	}

	/** Takes or gives up transient audio focus. A permanent loss gives the focus up here; a transient
	 *  loss is reported through [onFocusLost]. */
	override fun hold(on: Boolean) {
		if (on) {
			// Focus is already held; a second request would replace the listener.
			if (focus != null) return
			val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes(attributes)
				.setOnAudioFocusChangeListener({ change -> when (change) {
					// After a permanent loss the request is dropped, so a later hold(true) asks
					// again.
					AudioManager.AUDIOFOCUS_LOSS -> {
						focus?.let { audio?.abandonAudioFocusRequest(it) }
						focus = null
					}
					AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> onFocusLost?.invoke()
				} }, main)
				.build()
			audio?.requestAudioFocus(request)
			focus = request
		} else {
			focus?.let { audio?.abandonAudioFocusRequest(it) }
			focus = null
		}
	}

	/** Whether a phone call seems to be underway, judged from the audio mode: in a call, ringing, or
	 *  in communication mode that is not our own conversation. */
	fun phoneCall(ourConversationOpen: Boolean): Boolean =
		when (audio?.mode) {
			AudioManager.MODE_IN_CALL, AudioManager.MODE_RINGTONE -> true
			// Communication mode is expected while our own conversation is open.
			AudioManager.MODE_IN_COMMUNICATION -> !ourConversationOpen
			else -> false
		}

	fun close() {
		silence()
		hold(false)
		tts?.shutdown()
		tts = null
		// Resetting to null makes the next say() start a fresh engine.
		ttsReady = null
	}

	private fun start() {
		if (tts != null) return
		// The init callback may arrive on another thread, so its result is handled on main.
		lateinit var engine: TextToSpeech
		engine = TextToSpeech(context.applicationContext) { status ->
			main.post {
				// An engine closed before its start was reported no longer counts.
				if (tts !== engine) return@post
				ttsReady = status == TextToSpeech.SUCCESS
				if (ttsReady != true) {
					Diag.w(TAG, "RelayVoice: this phone's text-to-speech would not start ($status)")
				}
				// The queue is copied and cleared before running, so it is empty when the actions
				// run.
				val pending = waiting.toList()
				waiting.clear()
				pending.forEach { it() }
			}
		}
		engine.setAudioAttributes(attributes)
		engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
			override fun onStart(utteranceId: String) {}
			override fun onDone(utteranceId: String) { ended(utteranceId) }
			override fun onStop(utteranceId: String, interrupted: Boolean) { ended(utteranceId, failed = true) }
			@Deprecated("Deprecated in Java")
			override fun onError(utteranceId: String) { ended(utteranceId, failed = true) }
			override fun onError(utteranceId: String, errorCode: Int) { ended(utteranceId, failed = true) }
		})
		tts = engine
	}

	private fun ended(id: String, failed: Boolean = false) {
		// Engine callbacks arrive on another thread; the bookkeeping lives on the main thread.
		main.post {
			ends.remove(id)?.invoke()
			val due = filed.remove(id)
			val fallback = unfiled.remove(id)
			// A rendered line that failed, or whose file cannot be played, is spoken directly instead.
			if (due != null && fallback != null && (failed || !playFile(due.first, due.second))) fallback()
		}
	}

	private fun loudspeaker(): AudioDeviceInfo? {
		if (!onSpeaker()) return null
		return audio?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
	}

	/** Plays a rendered WAV file, preferring the loudspeaker, and calls [done] when it has finished.
	 *  Returns false when the file cannot be read or played. */
	private fun playFile(file: File, done: () -> Unit): Boolean {
		val pcm = try { Wav.read(file.readBytes()) } catch (e: Exception) { null }
		if (pcm == null) return false
		val speaker = loudspeaker()
		val track = try {
			AudioTrack.Builder()
				.setAudioAttributes(attributes)
				.setAudioFormat(
					AudioFormat.Builder()
						.setSampleRate(pcm.rate)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setChannelMask(if (pcm.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO)
						.build(),
				)
				.setTransferMode(AudioTrack.MODE_STATIC)
				.setBufferSizeInBytes(maxOf(pcm.samples.size, 2))
				.build()
		} catch (e: Exception) {
			return false
		}
		try {
			speaker?.let { track.setPreferredDevice(it) }
			track.write(pcm.samples, 0, pcm.samples.size)
			track.play()
			spoken = track
			val end = Runnable {
				spokenEnd = null
				if (spoken === track) spoken = null
				track.release()
				done()
			}
			spokenEnd = end
			// The extra 100 ms lets the static track drain before it is released and done runs.
			main.postDelayed(end, pcm.ms + 100)
			return true
		} catch (e: Exception) {
			track.release()
			return false
		}
	}

	private fun speakNow(text: String, language: String?, done: () -> Unit) {
		// Without an engine the line counts as finished at once.
		val engine = tts ?: return done()
		voiceFor(engine, language)
		// The counter keeps ids unique, so a late callback cannot end a newer line.
		val id = "relay-line-${++utterances}"
		val speak = {
			ends[id] = done
			// An utterance the engine refuses never reports back, so finish it here.
			if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
				ends.remove(id)
				done()
			}
		}
		// For the loudspeaker the line is rendered into a WAV file first and played once the render is done;
		// if the render cannot be started, the line is spoken directly.
		if (loudspeaker() != null) {
			val dir = File(context.cacheDir, "speak").apply { mkdirs() }
			// Every rendered line is written to this same file.
			val rendered = File(dir, "voice.wav")
			filed[id] = rendered to done
			unfiled[id] = speak
			// The engine reports the finished render under the same id, which reaches ended()
			// through filed and unfiled.
			if (engine.synthesizeToFile(text, null, rendered, id) == TextToSpeech.SUCCESS) return
			filed.remove(id)
			unfiled.remove(id)
		}
		speak()
	}

	/** Picks one of the phone's installed voices for [language] and remembers the choice per language tag,
	 *  including when there is none. Without a voice, the language's candidate locales are tried, then the
	 *  engine's default voice. */
	private fun voiceFor(engine: TextToSpeech, language: String?) {
		// A null language shares the "" key, and the search treats it as "en".
		val key = language?.lowercase().orEmpty()
		// `containsKey`, not a null-check on the value: a remembered "no voice" is not asked for again.
		val voice = if (picked.containsKey(key)) {
			picked[key]
		} else {
			val installed = try {
				engine.voices?.toList().orEmpty()
			} catch (_: Exception) {
				emptyList()
			}
			val all = installed.map {
				HandsetVoice.Installed(
					it.name,
					it.locale.toLanguageTag(),
					HandsetVoice.genderNamed(it.name),
					it.quality,
					it.isNetworkConnectionRequired,
					"notInstalled" in (it.features ?: emptySet<String>()),
				)
			}
			val wanted = key.ifEmpty { "en" }
			// The first of the user's own locales in the wanted language, if any.
			val locales = LocaleList.getDefault()
			val preferred = (0 until locales.size())
				.map { locales[it].toLanguageTag() }
				.firstOrNull { it.lowercase().startsWith(wanted) }
			val chosen = HandsetVoice.pick(all, language, preferred)
			Diag.i(TAG, "RelayVoice: the phone's own voice for $wanted is ${chosen ?: "the system default"}")
			val found = installed.find { it.name == chosen }
			// When no voice is chosen, or no installed name matches, null is stored too.
			picked[key] = found
			found
		}
		if (voice != null) {
			engine.voice = voice
			return
		}
		// setLanguage returns a negative code when the locale is missing or unsupported.
		if (HandsetVoice.candidates(language).any { engine.setLanguage(Locale.forLanguageTag(it)) >= 0 }) return
		engine.defaultVoice?.let { engine.voice = it }
	}

	private companion object {
		const val TAG = "RelayVoice"
		/** Sample rate of the cue sound. */
		const val CUE_RATE = 24_000
	}
}
