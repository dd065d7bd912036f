' Makes the uninstall shortcut that starts the remove script
Set WshShell = CreateObject("WScript.Shell")
Set link = WshShell.CreateShortcut("$UNINSTALLLINKPATH$")
link.Description = "$UNISTALLSHORTCUT$"
link.TargetPath = "wscript.exe"
link.Arguments = """$SCRIPTPATH$"""
link.IconLocation = "$ICON$"
link.WorkingDirectory = "$WORKINGDIR$"
link.Save
