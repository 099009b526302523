/*
 * Supplies Spanish-language manual pages for the commands of an interactive admin tool, as
 * key/value pairs read through the standard ResourceBundle mechanism. Every key is the string
 * "man-" followed by a command name, such as "man-cd" or "man-grantperm", and its value is one
 * preformatted multi-line help text. The single static table is the only state; getContents hands
 * it to ListResourceBundle, which turns it into a lookup map the first time a key is requested.
 * Nothing here parses commands or prints text; other code must build the key and fetch this bundle
 * for a Spanish locale.
 */
package oracle.security.jazn.tools;

import java.util.ListResourceBundle;

/**
 * Found by ResourceBundle.getBundle through the "_es" suffix on the base name AdmintoolResources,
 * when the requested or default locale is Spanish. Keys not in this table are searched for in
 * whatever parent bundle getBundle attached; if no bundle in the chain has the key, getString
 * throws MissingResourceException. Instances are normally cached by getBundle, so the table is
 * read once per loader and locale, not on every lookup.
 */
public class AdmintoolResources_es extends ListResourceBundle {

  /**
   * Each inner array must hold exactly two elements: a String key in position 0 and its String
   * value in position 1. ListResourceBundle throws NullPointerException while building its map if
   * either element is null, so every entry needs both parts. The pairs are loaded in array order
   * into a map, so a repeated key keeps only the later value: "man-revokerole" appears twice, and
   * lookups return the second text, the one with <a_rol> in its synopsis. Some values use "\t"
   * escapes and others use literal tab characters; both produce the same tab in the string. Layout
   * therefore depends on how the output device expands tabs. The "man-add" entry covers the mkdir,
   * mk and add names under one key, so callers must map those aliases to "man-add" themselves.
   * Keys are case-sensitive and contain no spaces.
   */
  private static final Object[][] contents = {

  {"man-cd", "NOMBRE\n"+
	"\tcd - cambia el directorio de trabajo\n"+
	"\n"+
	"SINOPSIS\n"+
	"\tcd [ argumento ]\n"+
	"\n"+
	"DESCRIPCIÓN\n"+
	"\tLa utilidad cd cambiará el directorio de trabajo del \n"+
	"\tsistema operativo actual. El directorio de trabajo es una\n"+
	"\trepresentación relativa de dominio, usuarios, roles y \n"+
	"\tpermisos. Si se llama sin operandos, el comando no tiene\n"+
	"\tefecto.\n"},
  {"man-ls", "NOMBRE\n"+
 "	ls - muestra el contenido del directorio\n"+
 "\n"+
 "SINOPSIS\n"+
 "	ls\n"+
 "\n"+
 "DESCRIPCIÓN\n"+
 "	Para cada directorio, ls muestra el contenido del directorio.\n"+
 "	El contenido del directorio se corresponde con la información sobre\n"+
 "	el dominio actual y el estado de políticas y módulos de conexión. Por ejemplo, ls\n"+
 "	mostrará en el directorio raíz todos los dominios, mientras\n"+
 "	que al llamar ls en el subdirectorio de usuarios de un dominio\n"+
 "	se muestran todos los usuarios del dominio.\n"+
  "\n"},
  {"man-add", "NOMBRE\n"+
	"\tmkdir, mk, add - crea directorios\n"+
	"\n"+
	"SINOPSIS\n"+
	"\tmkdir <nombre del directorio> [parámetros adicionales]\n"+
	"DESCRIPCIÓN\n"+
	"\tEl comando mkdir crea el directorio especificado en el\n"+
	"\tdirectorio de trabajo actual. El directorio resultante\n"+
	"\trepresenta un nuevo dominio, usuario, rol, módulo de conexión o\n"+
	"\tpermiso según el directorio de trabajo actual. Por ejemplo, un\n"+
	"\tcomando mkdir ejecutado en el directorio raíz creará\n"+
	"\tun dominio, mientras que un comando mkdir en el\n"+
	"\tsubdirectorio de usuarios de un dominio creará un nuevo\n"+
	"\tusuario de ese dominio. Tenga en cuenta que algunos comandos\n"+
	"\tmkdir necesitan parámetros adicionales para una ejecución correcta.\n"+
	"CASOS\n" +
	"\t/realms           Al crear un nuevo dominio, el comando mkdir\n"+
	"\t                  necesita 4 parámetros para el tipo de proveedor\n"+
	"\t                  XML y 6 parámetros para un proveedor LDAP.\n"+
	"\t                  Los 4 parámetros para XML son:\n"+
	"\t                  <nombre del dominio>  <nombre del administrador>\n"+
	"\t                  <contraseña del administrador>  <rol del administrador>\n"+
	"\t                  donde el usuario administrador y rol del administrador\n"+
	"\t                  se creará junto con el dominio. Los 6 parámetros para\n"+
	"\t                  LDAP son: <nombre del dominio> <nombre del administrador>\n"+
	"\t                  <base de búsqueda de usuario> <base de búsqueda de rol>\n"+
	"\t                  <tipo de dominio> donde..\n"+
	"\t../users          Al crear un usuario, el comando mkdir\n"+
	"\t                  necesita 2 parámetros:\n"+
	"\t                  <nombre de usuario> <contraseña>\n"+
	"\t../roles          Al crear un rol, no se necesitan\n"+
	"\t                  parámetros adicionales.\n"+
	"\t../permissions    No hay soporte para crear\n"+
	"\t                  permisos.\n"+
	"\t../loginmodules   Al crear una nueva aplicación, el\n"+
	"\t                  comando mkdir necesita al menos 3\n"+
	"\t                  parámetros con el orden\n"+
	"\t                  <nombre_aplicación> <clase_móduloconexión>\n"+
	"\t                  <indicador_control> <opciones>\n"+
	"\t../loginmodules/  Al crear un nuevo módulo de conexión para\n"+
	"\t<aplicación>     una aplicación existente, el comando mkdir\n"+
	"\t                  necesita al menos 2 parámetros,\n"+
	"\t                  con el orden\n"+
	"\t                  <clase_móduloconexión> <indicador_control>\n"+
	"\t                  <opciones>\n"+
	"\t../options        Al crear una nueva opción para un módulo\n"+
	"\t                  de conexión, se necesita un parámetro\n"+
	"\t                  con el formato <nombre>=<valor>.\n"+
	"\n"},
  {"man-set", "NOMBRE\n" +
"	set - actualiza el valor de las entradas\n" +
"\n" +
"SINOPSIS\n" +
"	set <nombre>=<valor>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	La utilidad set actualiza el valor del nombre especificado.\n" +
"	Se utiliza para actualizar la clase, el indicador de control\n" +
"	o la opción de clase de módulo de conexión, según el\n" +
"	directorio de trabajo actual.\n" +
"CASOS\n" +
"	../loginmodules/  El nombre de la clase del módulo de conexión\n" +
"	<aplicación>/    y el indicador de control se pueden actualizar\n" +
"	<móduloconexión>     con la sintaxis  class=<nombre_clase>\n" +
"	                  y control_flag=<indicador_control>\n" +
"	                  respectivamente.\n" +
"	../options        El valor de una opción existente de un\n" +
"	                  módulo de conexión se puede actualizar con\n" +
"	                  la sintaxis <nombre>=<valor>.\n" + 
"\n"},
  {"man-rm", "NOMBRE\n" +
"	rm - elimina entradas de directorio\n" +
"\n" +
"SINOPSIS\n" +
"	rm <nombre del directorio>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	La utilidad rm elimina la entrada de directorio especificada.\n" +
"	El resultado se corresponde a un comando drop o revoke en\n" +
"	el espacio de gestión de módulos de conexión y políticas de dominio\n" +
"	según el directorio de trabajo actual.\n" +
"\n"},
  {"man-pwd", "NOMBRE\n" +
"	pwd - devuelve el nombre del directorio de trabajo\n" +
"\n" +
"SINOPSIS\n" +
"	pwd\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	pwd devuelve un nombre de ruta de acceso absoluta que corresponde\n" +
"	al directorio de trabajo en el que está actualmente el usuario.\n" +
"\n"},
  {"man-clear", "NOMBRE\n" +
"	clear - limpia la pantalla del terminal\n" +
"\n" +
"SINOPSIS\n" +
"	clear\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	clear limpia la pantalla incluyendo 80 líneas en blanco.\n" +
" \n"},
  {"man-help", "NOMBRE\n" +
"	help - muestra la pantalla de ayuda de sintaxis\n" +
"\n" +
"SINOPSIS\n" +
"	help [<comando>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando help muestra la sintaxis del comando especificado.\n" +
"	Si se utiliza help sin argumentos, aparece una breve ayuda\n" +
"	sobre todos los comandos de la línea de comandos. En modo\n" +
"	de sistema operativo, el comando help muestra todos los\n" +
"	comandos únicos del sistema operativo de JAZN.\n" +
"	Utilice -help para mostrar los comandos disponibles\n" +
"	normalmente en la línea de comandos.\n" +
"\n"},
  {"man-man", "NOMBRE\n" +
"	man - muestra información de referencia\n" +
"\n" +
"SINOPSIS\n" +
"	man <comando>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando man muestra información\n" +
"	sobre el comando especificado.\n" +
"\n"},
  {"man-listusers", "NOMBRE\n" +
"	listusers - muestra usuarios\n" +
"\n" +
"SINOPSIS\n" +
"	listusers [<dominio> [-role <rol>|-perm <permiso>]]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando listusers muestra los usuarios en el dominio\n" +
"	especificado que pertenecen a un rol o que tienen un permiso especificado.\n" +
"	Si llama a listusers sin argumentos, muestra todos\n" +
"	los usuarios en todos los dominios.\n" +
"\n" +
"CASOS\n" +
"\n" +
"	Sin_Parámetro               muestra usuarios en todos los dominios \n" +
"\n" +
"	<dominio>                    muestra todos los usuarios del dominio \n" +
"\n" +
"	<dominio> -role <rol>       muestra todos los usuarios que tienen rol\n" +
"	especificado en el dominio especificado\n" +
"\n" +
"	<dominio> -perm <permiso> muestra todos los usuarios con el permiso especificado\n"+
"	 en el dominio\n" +
"	especificado\n" +
"\n"},
  {"man-listroles", "NOMBRE\n" +
"	listroles - muestra roles\n" +
"\n" +
"SINOPSIS\n" +
"	listroles [<dominio> [<usuario>|-role <rol>]]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando listroles muestra los roles en el dominio \n" +
"	especificado que pertenecen a un rol o que tienen un permiso \n" +
"	especificado. Si llama a listroles sin argumentos,\n" +
"	 muestra todos los roles en todos los dominios.\n" +
"\n" +
"CASOS\n" +
"\n" +
"	Sin_Parámetro               muestra todos los roles en todos los dominios\n" +
"\n" +
"	<dominio>                    muestra todos los roles del dominio\n" +
"\n" +
"	<dominio> -role <rol>       muestra todos los roles con rol\n" +
"	                           especificado en el dominio\n" +
"\n" +
"	<dominio> -perm <permiso> muestra todos los roles con permiso especificado\n" +
"	                           en el dominio\n" +
"\n" +
"" },
  {"man-listrealms", "NOMBRE\n" +
"	listrealms - muestra dominios\n" +
"\n" +
"SINOPSIS\n" +
"	listrealms [<dominio>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando listrealms muestra todos los dominios que coinciden con\n" +
"	<dominio> que pueden contener hasta un carácter de comodín '*'.\n" +
"	Si llama a listrealms sin argumentos, muestra todos los\n" +
"	dominios del sistema.\n" +
"\n"},
  {"man-listperms", "NOMBRE\n" +
"	listperms - muestra los permisos\n" +
"\n" +
"SINOPSIS\n" +
"	listperms [<dominio> {-user <usuario> |-role <rol>} |\n" +
"	   <clase_principal> <parámetros_principal> | <nombre_permiso>] |\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando listperms muestra los permisos otorgados a un\n" +
"	usuario, rol o principal o que coincide con <nombre_permiso>\n" +
"	que puede contener un comodín '*'.\n" +
"\n" +
"CASOS\n" +
"\n" +
"	Sin_Parámetros               muestra todos los permisos registrados\n" +
"	                           por nombre mostrado.\n" +
"	<dominio> <usuario>             muestra todos los permisos otorgados\n" +
"	                           al usuario especificado.\n" +
"	<dominio> -role <rol>       muestra todos los permisos otorgados\n" +
"	                           al rol especificado.\n" +
"	<clase_principal>          muestra todos los permisos otorgados\n" +
"	        <parámetros_principal> al principal especificado.\n" +
"	<nombre_permiso>          muestra todos los permisos que coinciden con\n" +
"	                           <nombre_permiso>\n" +
"\n"},
  {"man-listperm", "NOMBRE\n" +
"	listperm - muestra información detallada sobre un permiso\n" +
"\n" +
"SINOPSIS\n" +
"	listperm <nombre del permiso>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando listperm muestra información detallada sobre\n" +
"	tel permiso especificado, incluida información como el\n" +
"	nombre mostrado, la clase, la descripción y las acciones.\n"},
  {"man-listprncpls", "NOMBRE\n" +
"	listprncpls - muestra todas las clases de principales registradas.\n" +
"\n" +
"SINOPSIS\n" +
"	listprncpls [<nombre_principal>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando listprncpl muestra todas las clases de principal \n" +
"	que coincidan con <nombre_principal> que puede contener hasta\n" +
"	un carácter de comodín '*'. Si llama a listprncpls sin\n" +
"	argumento, muestra todas las clases de principales registradas\n" +
"	 con PrincipalClassManager.\n" +
"\n"},
  {"man-listprncpl", "NOMBRE\n" +
"	listprncpl - muestra información detallada sobre un principal\n" +
"\n" +
"SINOPSIS\n" +
"	listprncpl <nombre del principal>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando listprncpl muestra información detallada\n" +
"	sobre el principal especificado, incluida información como\n" +
"	el nombre mostrado, la clase, la descripción y las acciones.\n"},
  {"man-listloginmodules", "NOMBRE\n" +
"	listloginmodules - muestra las clases de módulo de conexión registradas\n" +
"\n" +
"SINOPSIS\n" +
"	listloginmodules [<nombre de la aplicación> [<clase_móduloconexión>]]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando listloginmodules muestra los nombres de clase de\n" +
"	módulo de conexión registrados para la aplicación especificada\n" +
"	o muestra información detallada sobre un módulo de conexión.\n" +
"	Si se utiliza listloginmodules sin argumentos, muestra\n" +
"	todos los módulos de conexión de todas las aplicaciones.\n" +
"\n" +
"CASOS\n" +
"\n" +
"	Sin_Parámetros               muestra todos los módulos de conexión\n" +
"	                           de todas las aplicaciones\n" +
"\n" +
"	<nombre de la aplicación>         muestra todos los módulos de conexión\n" +
"	                           de la aplicación especificada\n" +
"\n" +
"	<nombre de la aplicación>         muestra una decsripción detallada del\n" +
"	<clase_móduloconexión>       módulo de conexión\n" +
"\n"},
  {"man-adduser", "NOMBRE\n" +
"	adduser - crea un nuevo usuario\n" +
"\n" +
"SINOPSIS\n" +
"	adduser <dominio> <nombre de usuario> <contraseña>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando adduser crea un nuevo usuario con la contraseña\n" +
"	especificada en el dominio especificado. Esta función no está\n" +
"	soportada actualmente para proveedores de LDAP\n" +
"\n"},
  {"man-addrole", "NOMBRE\n" +
"	addrole - crea un nuevo rol\n" +
"\n" +
"SINOPSIS\n" +
"	addrole <dominio> <rol>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando addrole crea un nuevo rol en el dominio\n" +
"	especificado. Esta función no está soportada actualmente\n" +
"	para proveedores de LDAP\n" +
"\n"},
  {"man-addrealm", "NOMBRE\n" +
"	addrealm - agrega un nuevo dominio\n" +
"\n" +
"SINOPSIS\n" +
"	addrealm <dominio> <administrador> {<contraseñaadministrador> <roladministrador> |\n" +
"\n" +
"	         <roladministrador> <baseusuario> <baserol> <tipodominio>}\n" +
"DESCRIPCIÓN\n" +
"	El comando addrealm crea un nuevo dominio en el sistema.\n" +
"	Tenga en cuenta que la sintaxis para crear dominios varía\n" +
"	en gran medida según el tipo de proveedor.\n" +
"\n" +
"CASOS\n" +
"\n" +
"	<dominio> <administrador>            crea un dominio xml con el\n" +
"	<contraseñaadministrador>  usuario administrador, la\n" +
"	<roladministrador>         contraseña y el rol especificados.\n" +
"\n" +
"	<dominio> <administrador>  crea un dominio LDAP con el rol de\n" +
"	<roladministrador>         administrador, base de búsqueda de\n" +
"	<baseusuario> <baserol>    usuario, base de búsqueda de rol y\n" +
"	<tipodominio>              tipo de dominio especificados.\n" +
"\n"},
  {"man-addperm", "NOMBRE\n" +
"	addperm - registra un nuevo permiso\n" +
"\n" +
"SINOPSIS\n" +
"	addperm <nombre_permiso> <clase_permiso> <acción> <destino> [<descripción>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando addperm registra un nuevo permiso con \n" +
"	PermissionClassManager. Tanto el nombre de permiso como la\n" +
"	descripción pueden ser varias palabras si van entre \"\". La acción\n" +
"	no puede ser nula, pero para el destino se puede utilizar -null en\n" +
"	lugar de un destino real.\n" +
"\n"},
  {"man-addprncpl", "NOMBRE\n" +
"	addprncpl - registra un nuevo principal\n" +
"\n" +
"SINOPSIS\n" +
"	addprncpl <nombre_principal> <clase_principal> <parámetros> [<descripción>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando addprncpl registra un nuevo principal con\n" +
"	PrincipalClassManager. Tanto el nombre de permiso como la\n" +
"	descripción pueden ser varias palabras si van entre \" \". Los\n" +
"	parámetros se pueden definir en nulo, utilizando -null en lugar\n" +
"	de un parámetro real.\n" +
"\n"},
  {"man-addloginmodule", "NOMBRE\n" +
"	addloginmodule - registra un nuevo módulo de conexión\n" +
"\n" +
"SINOPSIS\n" +
"	<nombre_aplicación> <clase_móduloconexión> <indicador_control> [<opciones>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando addloginmodule registra un nuevo módulo de conexión\n" +
"	con LoginModuleManager o actualiza el indicador de control y las opciones\n" +
"	de un módulo de conexión existente. El indicador de control puede ser\n" +
"	necesario, requisito, suficiente u opcional. Las opciones se pueden\n" +
"	proporcionar como una secuencia de pares nombre=valor.\n" +
"\n" +
"NOTAS\n" +
"	Ejemplo de sintaxis:\n" +
"	addloginmodule myApp oracle.security.jazn.realm.RealmLoginModule\n" +
"		es necesario que debug=true addAllRoles=true\n" +
"\n"},
  {"man-remuser", "NOMBRE\n" +
"	remuser - elimina un usuario\n" +
"\n" +
"SINOPSIS\n" +
"	remuser <dominio> <usuario>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando remuser elimina el usuario especificado del\n" +
"	sistema. Si no existe el usuario, se muestra un mensaje\n" +
"	de error.\n" +
"\n"},
  {"man-remrole", "NOMBRE\n" +
"	remrole - elimina un rol\n" +
"\n" +
"SINOPSIS\n" +
"	remrole <dominio> <rol>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando remrole elimina el rol especificado del\n" +
"	sistema. Si el rol no existe, aparece un mensaje de error.\n" +
"	\n" +
"\n"},
  {"man-remrealm", "NOMBRE\n" +
"	remrealm - elimina un dominio\n" +
"\n" +
"SINOPSIS\n" +
"	remrealm <dominio>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando remrealm elimina el dominio especificado\n" +
"	del sistema. Si el dominio no existe, se muestra un\n" +
"	mensaje de error.\n" +
"\n"},
  {"man-remperm", "NOMBRE\n" +
"	remperm - anula el registro de un permiso de PermissionClassManager\n" +
"\n" +
"SINOPSIS\n" +
"	remperm <nombre_permiso>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando remperm anula el registro del permiso especificado\n" +
"	 del sistema.\n" +
"\n"},
  {"man-remprncpl", "NOMBRE\n" +
"	remprncpl - anula el registro de un principal de PrincipalClassManager\n" +
"\n" +
"SINOPSIS\n" +
"	remprncpl <nombre_principal>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando remprncpl anula el registro del principal especificado\n" +
"	del sistema.\n" +
"\n"},
  {"man-remloginmodule", "NOMBRE\n" +
"	remloginmodule - anula el registro de un módulo de conexión de LoginModuleManager\n" +
"\n" +
"SINOPSIS\n" +
"	remloginmodule <nombre_aplicación> <nombre_móduloconexión>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando remloginmodule anula el registro del módulo\n" +
"	de conexión especificado de la aplicación especificada del \n" +
"	sistema.\n" +
"\n"},
  {"man-grantperm", "NOMBRE\n" +
"	grantperm - otorga un permiso a un principal\n" +
"\n" +
"SINOPSIS\n" +
"	grantperm {<dominio> {-user <usuario>|-role <rol>} |\n" +
"	              <clase_principal> <parámetros_principal>}\n" +
"	                  <clase_permiso> [<parámetros_permiso>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando grantperm otorga un permiso al usuario, rol\n" +
"	o principal especificado. El nombre de clase de permiso debe estar\n" +
"	definido completamente (p. ej., java.security.permission)\n" +
"	y los parámetros de permiso proporcionados deben coincidir\n" +
"	con el constructor de la clase de permiso especificada. Por ejemplo,\n" +
"	para los permisos que necesitan un destino y una acción, <parámetros_permiso>\n" +
"	serían dos parámetros formados por <nombre_destino> y\n" +
"	<nombre_acción>.\n" +
"\n" +
"CASOS\n" +
"\n" +
"	<dominio> <usuario> . . .   otorga a un usuario el permiso\n" +
"	                           especificado.\n" +
"\n" +
"	<dominio> -role <rol> . . . otorga a un rol el permiso\n" +
"	                           especificado.\n" +
"\n" +
"	<clase_principal>           otorga a un principal el permiso\n" +
"	  <parámetros_principal> . . . especificado.\n" +
"\n"},
  {"man-grantrole", "NOMBRE\n" +
"	grantrole - otorga un rol a un principal\n" +
"\n" +
"SINOPSIS\n" +
"	grantrole <rol> <dominio> [user|-role <de_rol>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando grantrole otorga un rol al usuario o rol\n" +
"	especificado.\n" +
"\n" +
"CASOS\n" +
"\n" +
"	<dominio> <usuario>             otorga a un usuario el rol\n" +
"	                           especificado.\n" +
"\n" +
"	<dominio> -role <rol>       otorga a un rol el rol\n" +
"	                           especificado.\n" +
"\n"},
  {"man-revokeperm", "NOMBRE\n" +
"	revokeperm - revoca un permiso de un principal\n" +
"\n" +
"SINOPSIS\n" +
"	revokeperm {<dominio> {-user <usuario>|-role <rol>} |\n" +
"	              <clase_principal> <parámetros_principal>}\n" +
"	                  <clase_permiso> [<parámetros_permiso>]\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando revokeperm revoca un permiso del usuario, rol\n" +
"	o  principal especificado. El nombre de clase de permiso debe estar\n" +
"	definido completamente (p. ej., java.security.permission)\n" +
"	y los parámetros de permiso proporcionados deben coincidir\n" +
"	con el constructor de la clase de permiso especificada. Por ejemplo,\n" +
"	para los permisos que necesitan un destino y una acción, <parámetros_permiso>\n" +
"	serían dos parámetros formados por <nombre_destino> y\n" +
"	<nombre_acción>.\n" +
"\n" +
"CASOS\n" +
"\n" +
"	<dominio> <usuario> . . .   revoca de un usuario el permiso\n" +
"	                           especificado.\n" +
"\n" +
"	<dominio> -role <rol> . . . revoca de un rol el permiso\n" +
"	                           especificado.\n" +
"\n" +
"	<clase_principal>           revoca de un principal el permiso\n" +
"	  <parámetros_principal> . . . especificado.\n" +
"\n"},
  {"man-revokerole", "NOMBRE\n" +
"	revokerole - revoca un rol de un principal\n" +
"\n" +
"SINOPSIS\n" +
"	revokerole <rol> <dominio> {user|-role <de_rol>}\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando revokerole revoca un rol del usuario\n" +
"	o rol especificado.\n" +
"\n"},
  {"man-revokerole", "NOMBRE\n" +
"	revokerole - revoca un rol de un principal\n" +
"\n" +
"SINOPSIS\n" +
"	revokerole <rol> <dominio> {user|-role <a_rol>}\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando revokerole revoca un rol del usuario\n" +
"	o rol especificado.\n" +
"\n"},
  {"man-setpasswd", "NOMBRE\n" +
"	setpasswd - define una contraseña para el usuario\n" +
"\n" +
"SINOPSIS\n" +
"	setpasswd <dominio> <usuario> <contraseña_antigua> <contraseña_nueva>\n" +
"\n" +
"DESCRIPCIÓN\n" +
"	El comando setpasswd define una nueva contraseña para el\n" +
"	usuario especificado. Si utiliza un indicador -null para la nueva\n" +
"	contraseña, se creará una contraseña vacía.\n" +
"\n"},
  {"man-checkpasswd", "NOMBRE\n" +
"  	checkpasswd - comprueba si existe una contraseña para el usuario\n" +
"\n" +
"  SINOPSIS\n" +
"  	checkpasswd <dominio> <usuario> [-pw <contraseña]\n" +
"\n" +
"  DESCRIPCIÓN\n" +
"  	El comando checkpasswd proporciona información sobre la\n" +
"  	verificación del usuario especificado.\n" +
"\n" +
"  CASOS\n" +
"\n" +
"  	<dominio> <usuario>             muestra un mensaje que indica\n" +
"  	                           si hay una contraseña definida para\n" +
"  	                           el usuario especificado.\n" +
"\n" +
"  	<dominio> <usuario> -pw <contraseña> muestra un mensaje que indica\n" +
"  	                           si la contraseña especificada\n" +
"  	                           autentica correctamente\n" +
"  	                           al usuario especificado.\n" +
"\n"},
{"man-getconfig", "NOMBRE\n" +
"  	getconfig - muestra el valor del parámetro application.xml\n" +
"\n" +
"  SINOPSIS\n" +
"  	getconfig\n" +
"\n" +
"  DESCRIPCIÓN\n" +
"  	El comando getconfig muestra los valores XML que se deben introducir\n" +
"  	en orion-application.xml para utilizar JAZN \n" +
"  	UserManager con los proveedores de LDAP. \n" +
"\n"},
{"man-convert", "NOMBRE\n" +
"  	convert - convierte usuarios de princpals.xml\n" +
"\n" +
"  SINOPSIS\n" +
"  	convert <nombrearchivo> <dominio>\n" +
"\n" +
"  DESCRIPCIÓN\n" +
"  	El comando convert convierte usuarios y grupos de\n" +
"  	principals.xml a JAZN. Los usuarios se asignan a JAZN \n" +
"  	RealmUsers en el dominio especificado y los grupos se asignan a roles\n" +
"  	con permisos de grupo otorgados a esos roles. Tenga\n" +
"  	en cuenta que los usuarios desactivados no se convierten.\n" +
"\n" +
"  NOTAS\n" +
"  	Se producen dos problemas comunes con este proceso de\n" +
"  	conversión. El primer problema se debe a la falta de una URI de\n" +
"  	archivo DTD adecuada. En estos casos, la función de conversión\n" +
"  	permanece en espera para recuperar el DTD a través de la red. Para\n" +
"  	solucionar este problema, modifique principals.xml para apuntar a\n" +
"  	una URI de trabajo. El segundo problema se puede producir si los\n" +
"  	permisos otorgados en principals.xml no están en classpath. Para\n" +
"  	resolver este problema, cambie el parámetro de classpath\n" +
"  	en la línea de comandos, entorno o manifiesto\n" +
"  	según corresponda.\n" +
"\n"},
{"man-migrate", "NOMBRE\n" +
"  	migrate - migra usuarios de princpals.xml\n" +
"\n" +
"  SINOPSIS\n" +
"  	migrate <nombrearchivo> <dominio>\n" +
"\n" +
"  DESCRIPCIÓN\n" +
"  	El comando migrate migra usuarios y grupos de\n" +
"  	principals.xml a JAZN.  Los usuarios se asignan a JAZN \n" +
"  	RealmUsers en el dominio especificado y los grupos se asignan a roles\n" +
"  	con permisos de grupo otorgados a esos roles. Tenga\n" +
"  	en cuenta que los usuarios desactivados no se migran.\n" +
"\n" +
"  NOTAS\n" +
"  	Este comando está anticuado.\n" +
"  	Utilice el comando convert en su lugar.\n" +
"\n"},
{"man-clustersupport", "NOMBRE\n" +
"  	clustersupport - activa el soporte de agrupamiento en la herramienta de administración de jazn\n" +
"\n" +
"  SINOPSIS\n" +
"  	clustersupport <directorio_raíz_oracle>\n" +
"\n" +
"  DESCRIPCIÓN\n" +
"  	Si el soporte de agrupamiento está activado, la herramienta de administración de jazn propagará los cambios realizados en los archivos locales de todos los plugins en el repositorio y en el resto de instancias del agrupamiento. \n" +
"\n"},
  {"man-shell", "NOMBRE\n" +
"  	shell - inicia el sistema operativo de JAZN\n" +
"\n" +
"  SINOPSIS\n" +
"  	shell\n" +
"\n" +
"  DESCRIPCIÓN\n" +
"  	El comando shell inicia el sistema operativo\n" +
"\n"}};

  /**
   * Called by ListResourceBundle, not by tool code, when it first needs its lookup map, for
   * example on the first getString or getKeys call. It returns the shared static array itself
   * rather than a fresh copy, so every call yields the same object. Because the superclass copies
   * the pairs into its own map only once, later edits to the array's contents would not show up in
   * lookups made through a bundle that has already loaded.
   */
  public Object[][] getContents(){
    // Returning the same final array keeps repeated calls cheap. The final modifier only fixes the
    // reference, so the inner pairs stay mutable through this return value.
    return contents;
  }
}
