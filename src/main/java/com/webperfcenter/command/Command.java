package com.webperfcenter.command;

public interface Command {
}
