// Test data: a non-HTML game file, for the MIME type served by MainActivity.
