package us.quadenia.audio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 *
 *	A Simple Sound recorder...
 *
 *	This class works with the standard java library sound system.
 *	The intent is to be real simple.  User simply calls
 *	'SetRecordInfo' with the parameters of the recorded file,
 *	then 'StartRecording', and finally 'StopRecording'.
 *	A background thread pulls the data with GetAudioData.
 *
 *	Currently, this requires that the user supply the file name
 *	that they want to record to before recording...
 *
 */
public class SoundRecorder implements Runnable {

    public SoundRecorder() {
        // Buffer size is one tenth of a second of capture audio, rounded: 44100 frames/s * 4 bytes
        // per frame / 10 = 17640 bytes.
        _iBytesToRead = (int)((_audioFormat.getFrameRate()*_audioFormat.getFrameSize() / 10.) + 0.5);
        _tempBuffer = new byte[_iBytesToRead];

        try {
            // Default line for the capture format; it stays null when none is available, and
            // StartRecording then fails with -1.
            _targetDataLine = AudioSystem.getTargetDataLine(_audioFormat);
        }
        catch (LineUnavailableException xcp) {
            _targetDataLine = null;
        }

        // now to look for other lines to Grab from, a more generic JavaSound sound recorder might not do this...
        // this section is to set the input line to use.
        // this at least finds all combinations...
        Mixer.Info[] mixers = AudioSystem.getMixerInfo();
        Line.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, _audioFormat);
        Mixer mixer = null;
        Line.Info[] lines = null;
        int i=0;
        int l=0;
        int line=1;
        for (i=0; i<mixers.length; i++) {
            mixer = AudioSystem.getMixer(mixers[i]);
            lines = mixer.getTargetLineInfo(dataLineInfo);
            // A mixer with several matching lines gets one entry per line; one with a single line
            // is listed by mixer alone, and mixers with none are skipped.
            if (lines.length > 1) {
                for (l=0; l<lines.length; l++) {
                    _InputLines.add(new String(line++ + ": " + mixers[i] + " - " + lines[l]));
                }
            }
            else if (lines.length == 1) {
                _InputLines.add(new String(line++ + ": " + mixers[i]));
            }
        }
    }

    public String[] getAudioSources() {
        if (_InputLines.isEmpty())
            return new String[0];

        String[] inputLines = new String[_InputLines.size()];
        for (int i=0; i<inputLines.length; i++)
            inputLines[i] = (String)_InputLines.elementAt(i);

        return inputLines;
    }

    public void setAudioSource(int iSource) throws InvalidParameterException, LineUnavailableException {
        if (_bRecording) {
            throw new NullPointerException("Currently Recording please Stop");
        }
        if (iSource < 0 || iSource >= _InputLines.size()) {
            throw new InvalidParameterException("iSource " + iSource + " >= " + _InputLines.size());
        }

        if (_targetDataLine != null) {
            // Ok there is a line that is set.  Close it...
            _targetDataLine.stop();
            _targetDataLine.close();
        }

        Mixer.Info[] mixers = AudioSystem.getMixerInfo();
        Line.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, _audioFormat);
        Mixer mixer = null;
        Line.Info[] lines = null;
        int i=0;
        int l=0;
        // Numbering starts at 0 and counts every matching line, so index 0 is the "1:" entry of
        // getAudioSources.
        int line=0;
        for (i=0; i<mixers.length; i++) {
            mixer = AudioSystem.getMixer(mixers[i]);
            lines = mixer.getTargetLineInfo(dataLineInfo);
            for (l=0; l<lines.length; l++) {
                if (line++ == iSource) {
                    // we found it..
                    _targetDataLine = (TargetDataLine)mixer.getLine(lines[l]);
                    return;
                }
            }
        }

        if (_targetDataLine == null) {
            throw new InvalidParameterException("Line Not Found");
        }
    }


    /**
     * Returns 0 on success, or a negative code: -1 null name, -2 file could not be created, -3 not
     * writable, -4 rate, -5 bit depth, -6 channels, -7 already recording.
     */
    public int SetRecordInfo(String filename, float fFrameRate, int iSampleSizeInBits, int iChannels) {
        if (_bRecording)
            return -7;
        _sRecFile = null;

        // check out the filename...
        if (filename == null)
            return -1;

        // check frame rate, bit depth and channels...
        if (fFrameRate != 44100f && fFrameRate != 22050f && fFrameRate != 11025f)
            return -4;
        if (iSampleSizeInBits != 8 && iSampleSizeInBits != 16)
            return -5;
        if (iChannels != 1 && iChannels != 2)
            return -6;

        java.io.File f = new java.io.File(filename);
        if (!f.exists()) {
            // try to create it....
            try {
                f.createNewFile();
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                return -2;
            }
        }
        if (f.canWrite()) {

        }
        else
            return -3;
        _sRecFile = filename;
        // Only the output format changes here; capture always stays at 44100 Hz, 16-bit, stereo,
        // big endian.
        _RecAudioFormat = new AudioFormat(fFrameRate, iSampleSizeInBits, iChannels, true, true);
        return 0;
    }

    /**
     *
     *	StartRecording
     *
     *	Will begin recording Audio.
     *
     *	Recording will typically be stopped when the user calls StopRecording.
     *
     */
    public int StartRecording() {
        int written=0;

        if (_bRecording) {
            // nope, recording here...
            return -3;
        }
        if (_sRecFile == null) {
            // cant start recording with no file...
            return -4;
        }

        if (_targetDataLine == null)
            return -1;
        try {
            // The line is always opened in the fixed capture format; conversion to the requested
            // format happens while writing.
            _targetDataLine.open(_audioFormat);
        }
        catch (LineUnavailableException xcp) {
            return -2;
        }

        _targetDataLine.start();

        // at this point we are lined up and ready to go.
        _lNumSamples = 0;
        try {
            _ras = new RandomAccessFile(_sRecFile, "rw");
            // Truncates any earlier contents so a shorter recording leaves no stale bytes after
            // the data.
            _ras.setLength(0);
        }
        catch (FileNotFoundException xcp) {
            xcp.printStackTrace();
            _ras = null;
            return -5;
        }
        catch (IOException xcp) {
            xcp.printStackTrace();
            _ras = null;
            return -7;
        }

        // ok create the header...
        written = WriteWavHeader();
        if (0 != written) {
            return -6;  // can't write header?
        }

        // Flags are set only after the line, file and header are ready, so the thread never runs
        // with a half-opened file.
        _bStopRecording = false;
        _bRecording = true;
        Thread thrd = new Thread(this);
        thrd.start();
        return 0;
    }


    /**
     * StopRecording
     *
     * Should Stop recording...(from what ever called StartRecording)
     */
    public int StopRecording() {
        // we just set our flag and the recording thread will stop recording ( & clean up )
        synchronized (_bRecLock) {
            _bStopRecording = true;
        }

        // now we wait for _bRecording to become false...
        boolean bRecording=true;
        // Polls every 100 ms until the recording thread has closed the line and the file.
        do {
            synchronized (_bRecLock) {
                bRecording = _bRecording;
            }
            if (bRecording)
                try{Thread.sleep(100);}catch(InterruptedException xcp){}
        } while (bRecording);

        if (_bRecording) {
            return 0;
        }
        else {
            return 0;
        }
    }

    public void run() {
        boolean bStop;

        do {
            // Short pause between reads; the blocking read in GetAudioData sets the real pace.
            try{Thread.sleep(10);}catch(InterruptedException xcp){}

            // call to update data...
            GetAudioData();

            // Stop handling runs under the same lock StopRecording polls, so it sees _bRecording
            // false only after the file is closed.
            synchronized (_bRecLock) {
                bStop = _bStopRecording;
                if (bStop) {
                    // I'll close everything here...
                    _targetDataLine.stop();
                    _targetDataLine.close();

                    _bRecording = false;
                    // Rewrites the header now that _lNumSamples holds the final frame count, so
                    // the stored lengths match the data.
                    WriteWavHeader();
                    try {_ras.close();}catch(IOException e){e.printStackTrace();}
                    _ras = null;
                    _bRecording = false;
                    _bStopRecording = false;
                }
            }
        } while (!bStop);
    }

    /**
     * GetAudioData()
     *
     * Should be called at some regular interval, prefferrably in it's own thread.
     * The purpose of this function is to get the latest data read in, and write it to
     * disk.
     *
     */
    public void GetAudioData() {
        int cnt=0;
        int i=0;
        boolean bRecord=false;
        int iSampleRate=1;
        boolean b8Bit=false;
        byte[] bTmp = new byte[1];
        final int defOff=0;
        boolean bFirstChannel=false;

        // just to be sure...
        if (!_bRecording) {
            // A call with no recording in progress starts one, which needs SetRecordInfo to have
            // succeeded first.
            if (0 != StartRecording())
                return; // this is failing to start...
        }

        // Blocks until the buffer is full: with 44100 frames/s at 4 bytes per frame the buffer
        // holds one tenth of a second, 17640 bytes, so each pass yields about 100 ms of audio.
        cnt = _targetDataLine.read(_tempBuffer, 0,  _tempBuffer.length);

        if (cnt <= 0)
            return; // nothing to do...

        // convert the data to disk
        int iNumBytesPerChannel = (_audioFormat.getFrameSize()/_audioFormat.getChannels());
        // Counts individual channel samples, not frames: 17640 bytes / 2 bytes per sample = 8820
        // samples, that is 4410 stereo frames.
        int iSamples = cnt/iNumBytesPerChannel;
        b8Bit = _RecAudioFormat.getSampleSizeInBits()==8;
        // Decimation step between capture rate and record rate: 44100/44100 = 1 keeps every frame,
        // 44100/22050 = 2 keeps every 2nd, 44100/11025 = 4 keeps every 4th.
        iSampleRate = (int)(_audioFormat.getFrameRate() / _RecAudioFormat.getFrameRate() + 0.5);

        // use a java.nio shortbuffer to read in the 16bit data...
        java.nio.ShortBuffer sb = java.nio.ByteBuffer.wrap(_tempBuffer).asShortBuffer();

        for (i=0; i<iSamples; i++) {
            if (!_bRecording)
                continue; // check in case we're not recording...
            if (_ras == null)
                continue; // we don't have a file open...

            bRecord = true;	// default to record this one...
            // The capture format is always stereo, so even sample indexes are the left channel and
            // odd ones the right.
            bFirstChannel = ((i % 2) == 0);
            if (_RecAudioFormat.getChannels() == 1 && !bFirstChannel)
                bRecord = false;  // drop to only the 1st channel
            // Frame index is sample index / 2; only frames whose index is a multiple of the step
            // are kept, and both channels of a kept frame pass this test together.
            if ((i/_audioFormat.getChannels() % iSampleRate) != 0)
                bRecord = false;	// at a fraction of the source frame rate

            if (bRecord) {
                // Counted only on the first channel so the count is in frames, which is what
                // WriteWavHeader multiplies by bytes per frame.
                if (bFirstChannel) _lNumSamples++;
                try {
                    if (b8Bit) {
 					    // we do the normailization here...
  						bTmp[defOff] = (byte)(((sb.get(i)+32767) / 65534.0) * 255.0);
                        _ras.write(bTmp, defOff, 1);
                    }
                    else {
                        // swap the big endian source bytes to little endian for WAV
                        _ras.write(_tempBuffer, i*iNumBytesPerChannel+1, 1);        // low
                        _ras.write(_tempBuffer, i*iNumBytesPerChannel, 1);          // high
                    }
                }
                catch (IOException ioxcp) {
                    ioxcp.printStackTrace();
                }
            }
        }
    }

    /*
     * Since I'm implementing writing to a RandomAccessFile, I'll update the
     * WAV Header descriptor each time we call this funciton.
     */
    protected int WriteWavHeader() {
        if (_ras == null)
            return -1;  //no random access file defined...

        int i=0;
        int iNumChannels = _RecAudioFormat.getChannels();
        long lSampleRate = (long)_RecAudioFormat.getSampleRate();
        int iBitsPerSample = _RecAudioFormat.getSampleSizeInBits();
        // Despite the name this is bytes per frame: 16 bits stereo gives 2 * 2 = 4, 8 bits mono
        // gives 1.
        int iBytesPerSample = iBitsPerSample/8 * iNumChannels;
        long lBytesPerSecond = lSampleRate * iBytesPerSample;
        // Frames times bytes per frame; 10 seconds at 44100 Hz, 16-bit stereo gives 441000 * 4 =
        // 1764000 bytes.
        long lDataLength = _lNumSamples * iBytesPerSample;
        // The RIFF size excludes the 8-byte "RIFF" tag and size field: 44 + data - 8.
        long lFileLength = WAVE_HEADER_LENGTH + lDataLength - 8;
        byte[] header = new byte[WAVE_HEADER_LENGTH];

        // quick and dirty byte copy

        header[0] = (int)'R'; 		//chDescriptorRIFF
        header[1] = (int)'I';
        header[2] = (int)'F';
        header[3] = (int)'F';

        header[4] = (byte)(lFileLength & 0x000000FF); // lFileLength
        header[5] = (byte)((lFileLength & 0x0000FF00) >> 8);
        header[6] = (byte)((lFileLength & 0x00FF0000) >> 16);
        header[7] = (byte)((lFileLength & 0xFF000000) >> 24);

        header[8] = (int)'W'; 		//chDescriptorWAVE
        header[9] = (int)'A';
        header[10] = (int)'V';
        header[11] = (int)'E';

        header[12] = (int) 'f'; 	//chFmtSignature
        header[13] = (int)'m';
        header[14] = (int)'t';
        header[15] = (int)' ';

        header[16] = (byte)16; 		//iFmtChunkSize == 16
        header[17] = (byte)0;
        header[18] = (byte)0;
        header[19] = (byte)0;

        header[20] = (byte)1; 		//iFmtTag
        header[21] = (byte)0;

        header[22] = (byte)(iNumChannels & 0x00FF); //iNumChannels
        header[23] = (byte)((iNumChannels & 0xFF00) >> 8);

        header[24] = (byte)(lSampleRate & 0x000000FF); //lSampleRate
        header[25] = (byte)((lSampleRate & 0x0000FF00) >> 8);
        header[26] = (byte)((lSampleRate & 0x00FF0000) >> 16);
        header[27] = (byte)((lSampleRate & 0xFF000000) >> 24);

        header[28] = (byte)(lBytesPerSecond & 0x000000FF); //lBytesPerSecond
        header[29] = (byte)((lBytesPerSecond & 0x0000FF00) >> 8);
        header[30] = (byte)((lBytesPerSecond & 0x00FF0000) >> 16);
        header[31] = (byte)((lBytesPerSecond & 0xFF000000) >> 24);

        header[32] = (byte)(iBytesPerSample & 0x00FF); //iBytesPerSample
        header[33] = (byte)((iBytesPerSample & 0xFF00) >> 8);

        header[34] = (byte)(iBitsPerSample & 0x00FF); //iBitsPerSample
        header[35] = (byte)((iBitsPerSample & 0xFF00) >> 8);

        header[36] = (int)'d'; 		//chDataSignature
        header[37] = (int)'a';
        header[38] = (int)'t';
        header[39] = (int)'a';

        header[40] = (byte)(lDataLength & 0x000000FF); //lDataLength
        header[41] = (byte)((lDataLength & 0x0000FF00) >> 8);
        header[42] = (byte)((lDataLength & 0x00FF0000) >> 16);
        header[43] = (byte)((lDataLength & 0xFF000000) >> 24);

        // ok, header is in place in memory, update the Random Access File...
        try {
            // The header is rewritten in place at the start of the file, so it is written once as
            // a placeholder when recording starts and again with the final lengths when it stops.
            _ras.seek(0);  // no offset...
            _ras.write(header);
        }
        catch (IOException xcp) {
            xcp.printStackTrace();
            return -2;
        }

        return 0;
    }

	/**
     *
     * names of the available input lines
     *
     */
    protected Vector _InputLines = new Vector(3);

    protected AudioFormat _audioFormat = new AudioFormat(44100.f,16,2,true,true);
    /**
     * The output format starts out equal to the capture format until SetRecordInfo replaces it.
     */
    protected AudioFormat _RecAudioFormat = _audioFormat;
    protected TargetDataLine _targetDataLine = null;
    protected String _sRecFile = null;
    protected boolean _bRecording = false;
    protected int _iBytesToRead = 0;

    protected byte[] _tempBuffer = null;

    // my sync object for _bRecording && _bStopRecording
    protected final Object _bRecLock = new Object();
    protected boolean _bStopRecording=false;

    // random access file handle for seeking
    protected java.io.RandomAccessFile _ras = null;

    // number of sample frames written so far
    protected long _lNumSamples = 0;

    public final static int WAVE_HEADER_LENGTH = 44;

    public static void main(String[] args) {
        int i=0;
        SoundRecorder sr = new SoundRecorder();
        String[] inputSources = sr.getAudioSources();
        System.out.println("Input Sources:");
        for (i=0; i<inputSources.length; i++)
            System.out.println("   " + inputSources[i]);

        try {
            sr.setAudioSource(0);
        }
        catch (InvalidParameterException xcp) {
            xcp.printStackTrace();
            System.exit(-1);
        }
        catch (LineUnavailableException xcp) {
            xcp.printStackTrace();
            System.exit(-2);
        }

        System.out.println("Setting Record Info.");
        if (0 != (i=sr.SetRecordInfo("test.wav", 44100f, 16, 2))) {
            System.out.println("Error Setting Record Info: rc = " + i);
            System.exit(-3);
        }
        System.out.println("Starting to Record.");
        if (0 != (i=sr.StartRecording())) {
            System.out.println("Error calling StartRecording: rc = " + i);
            System.exit(-4);
        }
        System.out.println("Starting GetAudioData loop.");

        // loop here and record for 10 seconds...
        for (i=0; i<10; i++) {
            try{Thread.sleep(1000);}catch(InterruptedException xcp){}
            System.out.println("i = " + i);
        }
        System.out.println("Stop Recording!");
        sr.StopRecording();

        System.out.println("Done Recording!");
    }
}
