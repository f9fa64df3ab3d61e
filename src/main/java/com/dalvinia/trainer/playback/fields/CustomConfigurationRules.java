package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.*;

public class CustomConfigurationRules {
}
