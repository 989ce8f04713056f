/*
 * Plain mutable holders for encoder settings: EncVideoParam for a video stream and EncAudioParam
 * for the audio track. QCarRecorder hands a video holder to its core through setMainEncVideoParam
 * or setSubEncVideoParam, and an audio holder through setEncAudioParam. Each value is public and
 * also has accessors, and no setter checks or clamps its input, so whatever is stored reaches the
 * recorder as given. The @Keep marks keep these names through code shrinking.
 */
package com.galrenex.qcarapi.recorder;

import androidx.annotation.Keep;

@Keep
public final class QCarEncParam {

    /**
     * Setters exist for single fields and for two pairs: width with height, and csiphy_num with
     * channel. Nothing stops a caller from writing either half of a pair directly through its
     * public field.
     */
    @Keep
    public static class EncVideoParam {
        public int width;                    //编码宽
        public int height;                   //编码高
        public int csiphy_num;               //csi接口号
        public int channel;                  //该路视频分配到那条流
        public String mineType;              //编码类型
        public int bitrate;                  //视频编码码率
        public int keyFrameRate;             //视频编码帧率
        public int keyIFrameInterval;        //关键帧间隔
        public int bitrateMode;              //码率模式
        /**
         * outputFormat is written as 0, which equals Java's default; keyColorFormat starts at -1
         * instead. Every other int field starts at 0 until it is set.
         */
        public int outputFormat = 0;         //视频提供方式
        public int keyColorFormat = -1;      //编码输出色彩空间

        public int getKeyFrameRate() {
            return keyFrameRate;
        }

        public void setKeyFrameRate(int keyFrameRate) {
            this.keyFrameRate = keyFrameRate;
        }

        public int getKeyIFrameInterval() {
            return keyIFrameInterval;
        }

        public void setKeyIFrameInterval(int keyIFrameInterval) {
            this.keyIFrameInterval = keyIFrameInterval;
        }

        public int getBitrateMode() {
            return bitrateMode;
        }

        public void setBitrateMode(int bitrateMode) {
            this.bitrateMode = bitrateMode;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getKeyColorFormat() {
            return keyColorFormat;
        }

        public void setKeyColorFormat(int keyColorFormat) {
            this.keyColorFormat = keyColorFormat;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Both sizes are stored together, unchecked, so a call such as (1920, 1080) sets width to
         * 1920 and height to 1080 exactly. Zero or negative values are kept as they are.
         */
        public void setResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getChannel() {
            return channel;
        }

        /**
         * The interface number and the stream index are set in one call and read back through
         * getCsiphyNum and getChannel.
         */
        public void setCsiNumAndVideoChannel( int csiphy_num, int channel) {
            this.csiphy_num = csiphy_num;
            this.channel = channel;
        }

        public int getCsiphyNum(){
            return csiphy_num;
        }

        /**
         * The accessors for mineType here carry an Encoder prefix, while EncAudioParam uses plain
         * getMineType and setMineType.
         */
        public String getEncoderMineType() {
            return mineType;
        }

        public void setEncoderMineType(String type) {
            this.mineType = type;
        }

        public int getStreamOutputFormat() {
            return outputFormat;
        }

        //设置视频输出格式
        public void setStreamOutputFormat(int format) {
            this.outputFormat = format;
        }
    }

    /**
     * The audio holder has the same shape as the video one: public fields, each with a get and set
     * pair, and no validation.
     */
    @Keep
    public static class EncAudioParam {
        public int profileLevel;
        public String mineType;        //编码后音频类型
        public String profile;
        public int sampleRate;
        /**
         * channels starts at 1, while the other int fields start at 0 and both strings start as
         * null until set.
         */
        public int channels = 1;
        public int bitRate;

        public int getProfileLevel() {
            return profileLevel;
        }

        public void setProfileLevel(int profileLevel) {
            this.profileLevel = profileLevel;
        }

        public String getMineType() {
            return mineType;
        }

        public void setMineType(String type) {
            this.mineType = type;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public int getChannels() {
            return channels;
        }

        public String getProfile() {
            return profile;
        }

        public void setProfile(String profile) {
            this.profile = profile;
        }

        public void setChannels(int channels) {
            this.channels = channels;
        }

        public int getBitRate() {
            return bitRate;
        }

        public void setBitRate(int bitRate) {
            this.bitRate = bitRate;
        }
    }

}
