package com.ai.toptea.sysm.pm;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the service from sysm-pm.xml and keeps it running until the JVM is stopped.
 */
public class PmServer {

	public static void main(String[] args) throws InterruptedException {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("sysm-pm.xml");
		context.registerShutdownHook();
		Thread.currentThread().join();
	}
}
