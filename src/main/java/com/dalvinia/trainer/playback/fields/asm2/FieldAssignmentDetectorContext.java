package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.*;

public class FieldAssignmentDetectorContext {
}
