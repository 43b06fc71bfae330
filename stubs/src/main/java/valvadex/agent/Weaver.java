package valvadex.agent;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.*;

/**
 * Stand-in for the agent's weaver: a Java agent whose argument is the plug-in jar. Each @Weaving class of the
 * jar is merged into the class of the same name when that loads; the jar's other classes load from the jar.
 */
public class Weaver implements ClassFileTransformer {
	private final Map<String, byte[]> weavings = new HashMap<>();

	public static void premain(String jar, Instrumentation inst) throws IOException {
		JarFile jarFile = new JarFile(jar);
		inst.appendToSystemClassLoaderSearch(jarFile);
		Weaver weaver = new Weaver();
		for (JarEntry entry : Collections.list(jarFile.entries())) {
			if (entry.getName().endsWith(".class")) {
				byte[] bytes = jarFile.getInputStream(entry).readAllBytes();
				ClassNode cn = read(bytes);
				if (cn.invisibleAnnotations != null && cn.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))) {
					weaver.weavings.put(cn.name, bytes);
				}
			}
		}
		inst.addTransformer(weaver);
	}

	private static ClassNode read(byte[] bytes) {
		ClassNode cn = new ClassNode();
		new ClassReader(bytes).accept(cn, 0);
		return cn;
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		byte[] weaving = weavings.get(name);
		if (weaving == null) {
			return null;
		}
		ClassNode cn = read(bytes);
		ClassNode plugin = read(weaving);
		for (FieldNode f : plugin.fields) {
			if (cn.fields.stream().noneMatch(g -> g.name.equals(f.name))) {
				cn.fields.add(f);
			}
		}
		for (MethodNode m : plugin.methods) {
			MethodNode origin = cn.methods.stream().filter(o -> o.name.equals(m.name) && o.desc.equals(m.desc)).findFirst().orElse(null);
			if (m.name.equals("<init>")) {
				continue;
			} else if (m.name.equals("<clinit>") && origin != null) {
				// the plug-in's static initializer runs first, as a method of its own
				m.name = "weave$clinit";
				origin.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, cn.name, m.name, m.desc, false));
			} else if (origin != null) {
				origin.name = "origin$" + m.name;
				origin.access = origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
				callOrigin(cn, m, origin);
			}
			cn.methods.add(m);
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cn.accept(cw);
		return cw.toByteArray();
	}

	// each OriginMethod.call() becomes a call of the original method with the method's own arguments
	private static void callOrigin(ClassNode cn, MethodNode m, MethodNode origin) {
		boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
				InsnList call = new InsnList();
				int slot = 0;
				if (!isStatic) {
					call.add(new VarInsnNode(Opcodes.ALOAD, slot++));
				}
				for (Type t : Type.getArgumentTypes(m.desc)) {
					call.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
					slot += t.getSize();
				}
				call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, cn.name, origin.name, m.desc, false));
				if (Type.getReturnType(m.desc) == Type.VOID_TYPE) {
					call.add(new InsnNode(Opcodes.ACONST_NULL));
				}
				m.instructions.insert(insn, call);
				m.instructions.remove(insn);
			}
		}
	}
}
