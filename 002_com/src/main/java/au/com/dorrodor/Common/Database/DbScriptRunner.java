package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ConfigurationValueResolver;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a SQL script line by line. Lines are gathered until one ends with the delimiter or equals
 * the full-line delimiter. Once setCodeBlock patterns are set, whole blocks are gathered and run
 * as one statement.
 */
public class DbScriptRunner
{

      private static final String DEFAULT_DELIMITER = ";";

      private Connection connection;

      private boolean stopOnError;
      private boolean autoCommit;

      private boolean debug;

      private PrintWriter logWriter = new PrintWriter(System.out);
      private PrintWriter errorLogWriter = new PrintWriter(System.err);

      private String delimiter = DEFAULT_DELIMITER;
      private String fullLineDelimiter;

      private boolean ignorePKViolations = false;

      private ConfigurationValueResolver variableResolver;

      /**
       * Commands are joined with spaces, so this pattern spans the whole text without DOTALL. A
       * match is run through executeUpdate so its row count reaches executeResponseLog; other
       * commands report zero.
       */
      private Pattern REGEX_DML = Pattern.compile("(?i)^\\s*(insert|update)\\s+.*");

      @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Class is consumed by trusted code")
      public DbScriptRunner(Connection connection, boolean autoCommit,
                  boolean stopOnError) {
            this.connection = connection;
            this.autoCommit = autoCommit;
            this.stopOnError = stopOnError;
      }

      public void setAutoCommit(boolean autoCommit) {
          this.autoCommit = autoCommit;
      }

      public void setIgnorePKViolations(boolean ignorePKViolations) {
          this.ignorePKViolations = ignorePKViolations;
      }

      public void setFullLineDelimiter(String delimiter) {
          this.fullLineDelimiter = delimiter;
      }

      private Pattern REGEX_CodeBlockDeclare;
      private Pattern REGEX_CodeBlockBegin;
      private Pattern REGEX_CodeBlockEnd;
      /**
       * Arguments are inserted into the patterns unescaped, so they are regex syntax. Each must
       * match a whole trimmed line, ignoring case.
       */
      public void setCodeBlock(String theCodeBlockDeclare, String theCodeBlockBegin, String theCodeBlockEnd)
      {
          // (?i) marks the entire expression as not case sensitive
          REGEX_CodeBlockDeclare = Pattern.compile("(?i)^\\s*"+theCodeBlockDeclare+"\\s*$");
          REGEX_CodeBlockBegin = Pattern.compile("(?i)^\\s*"+theCodeBlockBegin+"\\s*$");
          REGEX_CodeBlockEnd = Pattern.compile("(?i)^\\s*"+theCodeBlockEnd+"\\s*$");
      }

      public void setVariableResolver(ConfigurationValueResolver cvr) {
          this.variableResolver = cvr;
      }

      public void setDebug(boolean debug) {
          this.debug = debug;
      }

      @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
      public void setLogWriter(PrintWriter logWriter) {
            this.logWriter = logWriter;
      }

      @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
      public void setErrorLogWriter(PrintWriter errorLogWriter) {
            this.errorLogWriter = errorLogWriter;
      }

      /**
       * Runs an SQL script (read in using the Reader parameter)
       *
       * @param reader - the source of the script
       */
      public void runScript(Reader reader) throws IOException, SQLException {
            try {
                  boolean originalAutoCommit = connection.getAutoCommit();
                  try {
                        if (originalAutoCommit != this.autoCommit) {
                              connection.setAutoCommit(this.autoCommit);
                        }
                        runScript(connection, reader);
                  } finally {
                        // Restores the caller's auto-commit setting even when the script fails.
                        connection.setAutoCommit(originalAutoCommit);
                  }
            } catch (IOException e) {
                  throw e;
            } catch (SQLException e) {
                  throw e;
            } catch (Exception e) {
                  // All other exceptions, including runtime ones, are wrapped so only IOException
                  // and SQLException reach the caller unchanged.
                  throw new RuntimeException("Error running script.  Cause: " + e, e);
            }
      }

      /**
       * Reports an error
       * @param e SQL Exception
       * @return Indication if the error has been reported (ie. No PK violation errors ignored)
       */
      private boolean reportError(SQLException e)
      {
  		// Returns false only when ignorePKViolations is set and the error is an integrity
  		// violation, by exception type or SQLState 23000 or 23505. Any such constraint is ignored,
  		// not only primary keys.
  		boolean result = true;

  		if ( ignorePKViolations)
  		{
  			if ( e instanceof SQLIntegrityConstraintViolationException ) result = false;
  			else if ( "23000".equalsIgnoreCase(e.getSQLState()) ) result = false;	// Oracle PK violation code
  			else if ( "23505".equalsIgnoreCase(e.getSQLState()) ) result = false; // POSTGRES PK violation code
  		}
  		return result;
      }

      /// <summary> Identifies if line is terminator for SQL line or if end of code block is reached
      ///
      /// For single line SQL commands, this detects is line is terminated with delimiter.
      ///
      /// For multi-line SQL commands (that may include begin/end code blocks), sets flag as to if end of block has been reached.
      /// </summary>
      private String extractSqlCommand(String trimmedLine)
      {
          // If string trimmed ends with current delimiter, then SQL string completed (remove the delimiter)

          String SQL = null;
          // Returns null while the statement is still incomplete; the caller then appends the raw
          // line. A code-block end line also returns null. The block runs only when a later line
          // ends with the delimiter or equals the full-line delimiter.
          if ( IsInCodeBlock )
          {
              if (REGEX_CodeBlockEnd.matcher(trimmedLine).matches() )
              {
                  IsInCodeBlock = false;
              }
          }
          else
          {
              if ( REGEX_CodeBlockDeclare != null )
              {
                  Matcher m = REGEX_CodeBlockDeclare.matcher(trimmedLine);
                  if ( m.matches() ) IsInCodeBlock = true;
              }
              if ( REGEX_CodeBlockBegin != null )
              {
                  Matcher m = REGEX_CodeBlockBegin.matcher(trimmedLine);
                  if ( m.matches() ) IsInCodeBlock = true;
              }

              if ( ! IsInCodeBlock )
              {
                  if ((delimiter != null) && (trimmedLine.endsWith(delimiter))) {
                      // Keeps text before the last delimiter, e.g. "select 1 from dual;" gives
                      // "select 1 from dual".
                      SQL = trimmedLine.substring(0, trimmedLine.lastIndexOf(delimiter));
                  }

                  if ((fullLineDelimiter != null) && (trimmedLine.equals(fullLineDelimiter))) {
                      // A line equal to the full-line delimiter yields an empty string. Only the
                      // text already buffered runs, and this check wins over the plain delimiter.
                      SQL = trimmedLine.substring(0, trimmedLine.lastIndexOf(fullLineDelimiter));
                  }
              }
          }
          return SQL;
      }

      /**
       * Hook called before each statement runs, with variables already resolved; does nothing
       * unless overridden.
       */
      public void executeCommandLog(String theCommand)
      {
          // Allow overriding.
      }

      /**
       * Hook called after each successful statement; the row count is zero for anything but insert
       * or update.
       */
      public void executeResponseLog(String theCommand, int theNoRows)
      {
          // Allow overriding.
      }

      /**
       * Carries block state across lines; reset at the start of every run.
       */
      private boolean IsInCodeBlock;

	/**
	 * Runs an SQL script (read in using the Reader parameter) using the
	 * connection passed in
	 * 
	 * @param conn       - the connection to use for the script
	 * @param reader     - the source of the script
	 * @throws SQLException if any SQL errors occur
	 * @throws IOException  if there is an error reading from the Reader
	 */
	private void runScript(Connection conn, Reader reader) throws IOException, SQLException {
		StringBuffer command = null;
		// We iterate through the SQL script by first creating a line
		try {
			LineNumberReader lineReader = new LineNumberReader(reader);
			String line = null;
			IsInCodeBlock = false;

			while ((line = lineReader.readLine()) != null) {
				if (command == null) {
					command = new StringBuffer();
				}
				String trimmedLine = line.trim();
				// Lines starting with a comment marker are echoed and never added to the command,
				// even inside a code block. Blank lines are dropped.
				if (trimmedLine.startsWith("--")) {
					println(trimmedLine);
				} else if (trimmedLine.length() < 1) {
					// Do nothing
				} else if (trimmedLine.startsWith("//")) {
					println(trimmedLine);
				} else if (trimmedLine.startsWith("--")) {
					println(trimmedLine);
				} else if (trimmedLine.startsWith("/*")) {
					println(trimmedLine);
				} else {
					// Keep iterating check for end of single line/end of code block
					String sqlCommand = "";
					if ( (sqlCommand = this.extractSqlCommand(trimmedLine)) != null )
					{
						command.append(sqlCommand);
						command.append(" ");

						/* === Run command. === */

						try (Statement statement = conn.createStatement()) {

							// Save point used to roll back a statement whose error is ignored

							Savepoint savepoint = null;
							// The savepoint lets an ignored error be undone without losing earlier
							// uncommitted work. If it cannot be created, it stays null and the
							// failed statement is not rolled back.
							if ( !this.autoCommit)
							{
								try { savepoint = conn.setSavepoint(); } catch (Exception ex) {}
							}

							/* === Now run the command. === */
							String commandToEcho = command.toString();
							println(commandToEcho);

							// Only the executed text is resolved; the echo above shows the
							// unresolved command.
							if (variableResolver != null) {
								commandToEcho = variableResolver.resolveValue(command.toString(), false);
								if (debug) {
									println(commandToEcho);
								}
							}
							boolean hasResults = false;
							// A reported error is rethrown and reaches the outer catch, which logs
							// it. The finally block then rolls back uncommitted work.
							if (stopOnError) {
								try {
									executeCommandLog(commandToEcho);

									int updateCount = 0;

									if (this.REGEX_DML.matcher(commandToEcho).matches()) {
										updateCount = statement.executeUpdate(commandToEcho);
									} else {
										hasResults = statement.execute(commandToEcho);
									}

									executeResponseLog(commandToEcho, updateCount);

								} catch (SQLException e) {

									boolean doReport = reportError(e); // filter PK errors
									if ( doReport )
									{
										throw e;
									}
									else if ( savepoint != null ) conn.rollback(savepoint);
								}
							} else {
								// Reported errors are logged and the script carries on with the
								// next statement.
								try {
									executeCommandLog(commandToEcho);
									int updateCount = 0;

									if (this.REGEX_DML.matcher(commandToEcho).matches()) {
										updateCount = statement.executeUpdate(commandToEcho);
									} else {
										statement.execute(commandToEcho);
									}
									executeResponseLog(commandToEcho, updateCount);
								} catch (SQLException e) {
									boolean doReport = reportError(e); // filter PK errors
									if ( doReport)
									{
										e.fillInStackTrace();
										printlnError("Error executing: " + command);
										printlnError(e);
									}
									else if ( savepoint != null )  conn.rollback(savepoint);
								}
							}

							// Commit when auto-commit is requested but the connection is not in auto-commit mode
							if ( this.autoCommit == true && conn.getAutoCommit() == false )
							{
								// Each statement is committed on its own when auto-commit is
								// requested but the connection is not in auto-commit mode.
								conn.commit();
							}

							// hasResults is set only in the stop-on-error branch, so query rows
							// are printed only in that mode.
							try (ResultSet rs = statement.getResultSet()) {
								if (hasResults && rs != null) {
									ResultSetMetaData md = rs.getMetaData();
									int cols = md.getColumnCount();
									for (int i = 1; i <= cols; i++) {
										String name = md.getColumnLabel(i);
										print(name + "\t");
									}
									println("");

									while (rs.next()) {
										for (int i = 1; i <= cols; i++) {
											String value = rs.getString(i);
											print(value + "\t");
										}
										println("");
									}
								}
							}
							// Clearing the buffer starts the next statement fresh. After a
							// rethrown error it is kept, so the error log shows the failing
							// command.
							command = null;
						}
						Thread.yield();
					}
					else
					{
						command.append(line);
						command.append(" ");
					}
				}
			}
			// A final statement without a delimiter stays in the buffer and is never run.
			if (!this.autoCommit) {
				conn.commit();
			}

		} catch (SQLException e) {
			e.fillInStackTrace();
			printlnError("Error executing: " + command);
			printlnError(e);
			throw e;
		} catch (IOException e) {
			e.fillInStackTrace();
			printlnError("Error executing: " + command);
			printlnError(e);
			throw e;
		} finally {
			if (!this.autoCommit) {
				// Runs on every exit. After the commit above it has nothing to undo; on failure it
				// discards uncommitted work.
				conn.rollback();
			}
			flush();
		}
	}

	private void print(Object o) {
		if (logWriter != null) {
			logWriter.print(o);
		}
	}

	private void println(Object o) {
		if (logWriter != null) {
			logWriter.println(o);
		}
	}

	private void printlnError(Object o) {
		if (errorLogWriter != null) {
			errorLogWriter.println(o);
		}
	}

	private void flush() {
		if (logWriter != null) {
			logWriter.flush();
		}
		if (errorLogWriter != null) {
			errorLogWriter.flush();
		}
	}

}
