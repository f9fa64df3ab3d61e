package com.webperfcenter.trainer.command;

import com.webperfcenter.command.Command;

public class TestCaseConfigurationCommand implements Command {
}
