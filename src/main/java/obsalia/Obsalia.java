/*
 * Checks a remote server for a newer release of a Windows service and, if one exists, replaces its
 * files on disk and restarts it. The build name from build.txt selects the server folder, and
 * version.txt holds the locally installed version as a float. When the remote version is higher,
 * the service is stopped and its process killed, each file is downloaded through writeFile, and
 * only then is version.txt updated. The stopped flag tells the finally block whether the service
 * must be started again.
 */
package obsalia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class Obsalia
{
    public static void main(String[] args) throws Exception
    {
        boolean stopped = false;

        try
        {
            String url = System.getProperty("obsalia.url", "update-server.example");
            FileReader fileReader = new FileReader(new File("build.txt"));
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            // An empty build.txt makes readLine return null, so trim throws; the catch below
            // handles it before anything has been stopped.
            String build = bufferedReader.readLine().trim();
            bufferedReader.close();
            fileReader.close();
            float localVersion;
            File versionFile = new File("version.txt");
            if (!versionFile.exists())
            {
                // On a first run the remote version is fetched here and again below, so with a
                // remote 2.5 the file gets 2.4 and the later check 2.5 > 2.4 triggers the update.
                Scanner scanner = new Scanner(new URL("http://" + url + "/update/" + build + "/version.txt").openStream());
                float remoteVersion = Float.parseFloat(scanner.next().trim());
                scanner.close();
                // Start just below the remote version so the first run performs an update
                localVersion = remoteVersion - 0.1f;
                
                try (FileWriter versionFileWriter = new FileWriter(versionFile)) {
                    versionFileWriter.write(String.valueOf(localVersion));
                }
                System.out.println("Arquivo version.txt criado com versão inicial: " + localVersion);
            }
            else
            {
                FileReader versionFileReader = new FileReader(versionFile);
                BufferedReader versionBufferedReader = new BufferedReader(versionFileReader);
                String versionContent = versionBufferedReader.readLine();
                // The file must hold a number on its first line, or parsing throws and no update
                // is attempted.
                localVersion = Float.parseFloat(versionContent.trim());
                versionBufferedReader.close();
                versionFileReader.close();
            }
            Scanner scanner2 = new Scanner(new URL("http://" + url + "/update/" + build + "/version.txt").openStream());
            float remoteVersion = Float.parseFloat(scanner2.next().trim());
            scanner2.close();
            if (remoteVersion > localVersion)
            {
                // Set before the stop commands run, so the finally block restarts the service even
                // if a stop command or download fails.
                stopped = true;
                // waitFor blocks until each command exits, so downloads begin only after the
                // service stop and forced kill have finished.
                Runtime.getRuntime().exec("net stop EROBO").waitFor();
                Runtime.getRuntime().exec("taskkill /IM prunsrv.exe /F").waitFor();
                Obsalia.writeFile("http://" + url + "/update/" + build + "/lib/slf4j-api-2.0.16.jar", new File("slf4j-api-2.0.16.jar"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/lib/slf4j-simple-2.0.16.jar", new File("slf4j-simple-2.0.16.jar"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/lib/sqlite-jdbc-3.47.2.0.jar", new File("sqlite-jdbc-3.47.2.0.jar"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/lib/oshi-core-6.6.5.jar", new File("oshi-core-6.6.5.jar"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/lib/jna-5.16.0.jar", new File("jna-5.16.0.jar"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/lib/jna-platform-5.16.0.jar", new File("jna-platform-5.16.0.jar"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/e-robo.jar", new File("e-robo.jar"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/e-robo.exe", new File("e-robo.exe"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/e-robo_dw.exe", new File("e-robo_dw.exe"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/e-Suporte.exe", new File("e-Suporte.exe"));
                Obsalia.writeFile("http://" + url + "/update/" + build + "/icone.gif", new File("icone.gif"));
                // Written only after every download succeeded; if any writeFile throws,
                // version.txt keeps the old value and the next run retries the update.
                try (FileWriter versionFileWriter = new FileWriter(versionFile)) {
                    versionFileWriter.write(String.valueOf(remoteVersion));
                }
                System.out.println("Atualização concluída. Nova versão: " + remoteVersion);
            }
            else
            {
                System.out.println("Nenhuma atualização disponível. Versão atual: " + localVersion);
            }
        }
        catch (Exception ex)
        {
            // The exception is only printed, so main still returns normally after a failed check
            // or update.
            ex.printStackTrace();
        }
        finally
        {
            // Start the service again even when the update failed partway
            if (stopped)
            {
                // Not waited for, so the program can exit while the service is still starting.
                Runtime.getRuntime().exec("net start EROBO");
            }
        }
    }

    /**
     * Copies the body of the URL into output in 4096-byte chunks, replacing any existing content;
     * a failure midway can leave a partial file, and the exception propagates to main.
     */
    public static void writeFile(String urlPath, File output) throws Exception
    {
        try (InputStream inputStream = new URL(urlPath).openStream();
            FileOutputStream fileOutputStream = new FileOutputStream(output)) {
            byte[] data = new byte[4096];
            int bytesRead;
            // read may return fewer bytes than the buffer holds, so only bytesRead bytes are
            // written each pass, and -1 ends the loop.
            while ((bytesRead = inputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, bytesRead);
            }
        }
    }

    
}
