package com.dalvinia.plugin.wpicore.recording;

public class StartRecordingDialogResult
{
}
