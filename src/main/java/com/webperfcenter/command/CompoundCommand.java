package com.webperfcenter.command;

public class CompoundCommand implements Command {
}
