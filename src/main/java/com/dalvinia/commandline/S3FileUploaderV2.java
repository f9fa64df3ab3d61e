package com.dalvinia.commandline;

public class S3FileUploaderV2 {
}
