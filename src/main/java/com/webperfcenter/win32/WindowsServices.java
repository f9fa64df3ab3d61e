package com.webperfcenter.win32;

public class WindowsServices {
	public interface SystemInfoGenerator {
	}
}
