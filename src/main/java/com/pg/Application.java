package com.pg;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Start of the PG server: the web controllers, the services and the two background engines
 * (started by CloudBackupController) in one Spring Boot application.
 */
@SpringBootApplication(scanBasePackages = { "com.pg", "com.zallavia" })
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}
}
